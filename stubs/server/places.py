"""The stand-in places service (restaurants near a point or in a ZIP code, nearest first) and the
backend's restaurant menus."""
import json
import math

from core import action, route, seed, table

RADIUS_KM = 8
FIELDS = ('factual_id', 'name', 'address', 'latitude', 'longitude')


def km(lat1, lng1, lat2, lng2):
    """Great-circle distance."""
    a = (math.sin(math.radians(lat2 - lat1) / 2) ** 2 + math.cos(math.radians(lat1)) * math.cos(math.radians(lat2))
         * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return 6371 * 2 * math.asin(math.sqrt(a))


@route('POST', '/places')
def places(p, body):
    """The places among ids (a JSON list) within RADIUS_KM of lat/lng, or of the places in postcode zip."""
    stored = seed('places')
    if p.get('zip') is not None:
        at = [s for s in stored if s['postcode'] == p.get('zip')]
        if not at:
            return {'data': []}
        lat = sum(s['latitude'] for s in at) / len(at)
        lng = sum(s['longitude'] for s in at) / len(at)
    else:
        lat, lng = float(p.get('lat')), float(p.get('lng'))
    ids = json.loads(p.get('ids') or '[]')
    near = sorted((km(lat, lng, s['latitude'], s['longitude']), i, s) for i, s in enumerate(stored) if s['factual_id'] in ids)
    return {'data': [{k: s[k] for k in FIELDS} for d, i, s in near if d <= RADIUS_KM]}


@action('GetRestaurantMenu')
def get_restaurant_menu(p):
    """The restaurant's items (foods.json) with net carbs between minCarb and maxCarb, a page of them."""
    lo, hi = p.int('minCarb'), p.int('maxCarb')
    rows = [{'FoodName': f['FoodName'], 'NetCarbs': f['NetCarbs'], 'FoodId': f['FoodId']} for f in seed('foods')
            if str(f.get('RestaurantID')) == p.get('RestaurantID') and lo <= f['NetCarbs'] <= hi]
    offset = p.int('offSet')
    return table(rows[offset:offset + p.int('limit', len(rows))])
