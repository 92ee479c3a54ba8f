"""The stand-in server's recipe and favorites actions: recipe search and detail, the user's favorites,
and the recipe image handler (GetImage.ashx)."""
import hashlib
import struct
import zlib

from core import action, fail, ok, route, seed, table, user_for


def recipe(food_id):
    return next((r for r in seed('recipes') if r['FoodId'] == food_id), None)


def food(food_id):
    return next((f for f in seed('foods') if f['FoodId'] == food_id), None)


@action('RecipeSearch')
def recipe_search(p):
    """Recipes allowed up to the phase sent (67..70), in the courses sent ("12|13|14"), whose name or
    ingredients hold every word of searchStr; one page of limit rows from offset, and the full count."""
    phase = p.int('phase', 70)
    courses = {int(c) for c in (p.get('courses') or '').split('|') if c.strip().isdigit()}
    words = (p.get('searchstr') or '').lower().split()
    found = []
    for r in seed('recipes'):
        text = ' '.join([r['Name']] + [i['ItemName'] for i in r['Ingredients']]).lower()
        if int(r['Phase']) <= phase and (not courses or r['Course'] in courses) and all(w in text for w in words):
            found.append(r)
    found.sort(key=lambda r: r['Name'])
    offset = max(p.int('offset'), 0)
    page = found[offset:offset + p.int('limit', 50)]
    rows = [{'Name': r['Name'], 'FileName': r['FileName'], 'NetCarbs': r['NetCarbs'], 'Calories': r['Energy'],
             'FoodId': r['FoodId']} for r in page]
    return table(rows, Table1=[{'Counter': len(found)}])


@action('Recipes')
def recipes(p):
    r = recipe(p.int('foodid'))
    if r is None:
        return 'No results returned'
    row = {k: v for k, v in r.items() if k not in ('Ingredients', 'Course')}
    return table([row], Table1=r['Ingredients'])


def favorite_row(food_id):
    """A favorites row for the recipe or food with this id, from the catalogues, or None."""
    r = recipe(food_id)
    if r is not None:
        return {'Type': 'TorveviaRecipe', 'FoodID': food_id, 'FoodName': r['Name'], 'NetCarbs': r['NetCarbs'],
                'FileName': r['FileName'], 'Calories': r['Energy']}
    f = food(food_id)
    if f is None:
        return None
    row = {'Type': f['Type'], 'FoodID': food_id, 'FoodName': f['FoodName'], 'NetCarbs': f['NetCarbs']}
    if f['Type'] == 'RestorauntFood':
        row['RestaurantName'] = f['RestorauntName']
    return row


@action('UserFavorites')
def user_favorites(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    rows = (favorite_row(f['FoodID']) for f in seed('favorites') if f['UserID'] == u['UserID'])
    return table([row for row in rows if row is not None])


@action('InsertFavorite')
def insert_favorite(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    food_id = p.int('foodid')
    row = favorite_row(food_id)
    if row is None:
        return fail('No such item.')
    favorites = seed('favorites')
    if not any(f['UserID'] == u['UserID'] and f['FoodID'] == food_id for f in favorites):
        favorites.append({'UserID': u['UserID'], 'FoodID': food_id})
    return table([row])


@action('DeleteFavorite')
def delete_favorite(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    favorites = seed('favorites')
    favorites[:] = [f for f in favorites if not (f['UserID'] == u['UserID'] and f['FoodID'] == p.int('foodid'))]
    return ok()


def png(width, height, rgb):
    """A plain PNG of one colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = (b'\0' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


@route('GET', '/GetImage.ashx')
def get_image(p, body=None):
    """The image ImageID at MaxWidth x MaxHeight: a plain square in a colour of its own."""
    width = min(max(p.int('maxwidth', 100), 1), 1000)
    height = min(max(p.int('maxheight', 100), 1), 1000)
    digest = hashlib.md5((p.get('imageid') or p.get('defaultavatar') or '').encode('utf-8')).digest()
    return 200, png(width, height, [64 + b % 128 for b in digest[:3]]), 'image/png'
