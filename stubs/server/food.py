"""The stand-in server's food actions: search and detail from the foods catalogue, custom foods, tracking
into the food log (which Daily Plan and Progress read), and the UPC lookup service."""
from datetime import datetime

from core import action, fail, next_id, ok, route, seed, table, user_for

# The carb ceiling of each phase code (the app sends phase 1..4 as 67..70); later result pages send the
# phase without minCarb/maxCarb, so the phase alone must give the same range as the first page.
PHASE_MAX_CARBS = {67: 10, 68: 15, 69: 20, 70: 30}
NUTRIENTS = ('NetCarbs', 'Energy', 'Fat', 'Fiber', 'Protein')


def number(value, default=None):
    try:
        return float(value)
    except (TypeError, ValueError):
        return default


def find_food(food_id, user=None):
    """A catalogue food, or one of the user's custom foods shaped like one."""
    for f in seed('foods'):
        if f['FoodId'] == food_id:
            return f
    for c in seed('customfoods'):
        if c['FoodId'] == food_id and (user is None or c['UserID'] == user['UserID']):
            return {'FoodId': c['FoodId'], 'Type': 'CustomFood', 'FoodName': c['FoodName'], 'GroupName': '',
                    'RestorauntName': '', 'UnitQTY': number(c['Qty'], 1), 'UnitName': c['UnitName'], 'FileName': '',
                    'NetCarbs': number(c['NetCarbs'], 0), 'Energy': number(c['Calories'], 0),
                    'Fat': number(c['Fat'], 0), 'Fiber': number(c['Fiber'], 0), 'Protein': number(c['Protein'], 0),
                    'Units': [{'UNitID': 0, 'UnitName': c['UnitName'], 'Servings': 1}]}
    return None


@action('SearchFood')
def search_food(p):
    kind = p.get('type', '')
    word = (p.get('searchstr') or '').strip().lower()
    low = number(p.get('mincarb'), 0)
    high = number(p.get('maxcarb'), PHASE_MAX_CARBS.get(p.int('phase')))
    hits = [f for f in seed('foods') if f['Type'] == kind
            and (word in f['FoodName'].lower() or word in f['RestorauntName'].lower())
            and f['NetCarbs'] >= low and (high is None or f['NetCarbs'] <= high)]
    hits.sort(key=lambda f: (f['GroupName'], f['FoodName']))
    offset, limit = max(p.int('offset'), 0), p.int('limit', 50)
    rows = []
    for f in hits[offset:offset + limit]:
        row = {'FoodId': f['FoodId'], 'FoodName': f['FoodName'], 'NetCarbs': f['NetCarbs']}
        if f['Type'] == 'RestorauntFood':
            row['RestorauntName'] = f['RestorauntName']
        if f['Type'] == 'TorveviaProduct':
            row['GroupName'] = f['GroupName']
        rows.append(row)
    return table(rows, Table1=[{'Counter': len(hits)}])


@action('FoodItem')
def food_item(p):
    f = find_food(p.int('foodid'))
    if f is None:
        return 'No results returned'
    row = {k: f[k] for k in ('FoodId', 'Type', 'FoodName', 'UnitQTY', 'UnitName', 'FileName', 'RestorauntName')
           + NUTRIENTS}
    return table([row], Table1=[{'UnitName': u['UnitName'], 'UNitID': u['UNitID']} for u in f['Units']])


def custom_row(c):
    return {'FoodId': c['FoodId'], 'FoodName': c['FoodName'], 'NetCarbs': c['NetCarbs']}


@action('CustomFoods')
def custom_foods(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    return table([custom_row(c) for c in seed('customfoods') if c['UserID'] == u['UserID']])


@action('AddCustomFood')
def add_custom_food(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    fields = {'FoodName': p.get('foodname', '').strip(), 'Qty': p.get('qty', ''), 'UnitName': p.get('unitname', '').strip(),
              'NetCarbs': p.get('netcarbs', ''), 'Carbohydrate': p.get('carbohydrate', ''),
              'Fiber': p.get('fiber', ''), 'Calories': p.get('calories', ''), 'Fat': p.get('fat', ''),
              'Protein': p.get('protein', '')}
    for key in ('FoodName', 'Qty', 'UnitName', 'NetCarbs', 'Carbohydrate'):
        if not fields[key]:
            return fail('%s is required.' % key)
    for key in ('Qty', 'NetCarbs', 'Carbohydrate', 'Fiber', 'Calories', 'Fat', 'Protein'):
        if number(fields[key]) is None or number(fields[key]) < 0:
            return fail('%s must be a number.' % key)
    rows = seed('customfoods')
    fields.update(FoodId=next_id(rows, 'FoodId'), UserID=u['UserID'])
    rows.append(fields)
    return ok()


@action('DeleteCustomFood')
def delete_custom_food(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    rows = seed('customfoods')
    for c in rows:
        if c['UserID'] == u['UserID'] and c['FoodId'] == p.int('foodid'):
            rows.remove(c)
            return ok()
    return fail('No such custom food.')


def log_fields(p):
    """The fields every track action sends, checked; a message string when one is wrong."""
    try:
        day = datetime.strptime(p.get('startdate', ''), '%m/%d/%Y').strftime('%m/%d/%Y')
    except ValueError:
        return 'The date must be MM/dd/yyyy.'
    meal, qty = p.get('meallut', ''), number(p.get('qty'))
    if meal not in ('0', '1', '2', '3', '4'):
        return 'Please choose a meal.'
    if qty is None or qty <= 0:
        return 'The amount must be a number above 0.'
    return {'Date': day, 'MealLUT': meal, 'Qty': qty, 'IsReported': '1' if p.get('isreported') == '1' else '0'}


def scaled(food, unit_id, qty):
    """The food's nutrients for qty of the unit with unit_id, with that unit's name; None if no such unit."""
    for unit in food['Units']:
        if str(unit['UNitID']) == str(unit_id):
            servings = qty * unit['Servings']
            values = {k: round(food[k] * servings, 2) for k in NUTRIENTS}
            values['UnitName'] = unit['UnitName']
            return values
    return None


def add_log(u, fields, values, food_id, name, kind):
    logs = seed('foodlogs')
    row = {'FoodLogID': next_id(logs, 'FoodLogID'), 'UserID': u['UserID'], 'FoodID': food_id, 'FoodName': name, 'Type': kind, 'IsHideYN': '0',
           'AutoGeneratedYN': '0'}
    row.update(fields)
    row.update(values)
    logs.append(row)
    return ok()


def track_action(name):
    """Registers a track action: fn(p, u, fields) runs once the user and the common fields check out."""
    def register(fn):
        @action(name)
        def checked(p):
            u = user_for(p)
            if u is None:
                return fail('Invalid token.')
            fields = log_fields(p)
            if isinstance(fields, str):
                return fail(fields)
            return fn(p, u, fields)
        return fn
    return register


@track_action('InsertDailyPlanItem2')
def insert_daily_plan_item2(p, u, fields):
    food = find_food(p.int('foodid'), u)
    if food is None:
        return fail('No such food.')
    values = scaled(food, p.get('unitid'), fields['Qty'])
    if values is None:
        return fail('No such unit for this food.')
    return add_log(u, fields, values, food['FoodId'], food['FoodName'], food['Type'])


@track_action('InsertDailyPlanItem')
def insert_daily_plan_item(p, u, fields):
    recipe = next((r for r in seed('recipes') if r['FoodId'] == p.int('foodid')), None)
    if recipe is None:
        return fail('No such recipe.')
    values = {k: round(number(recipe[k], 0) * fields['Qty'], 2) for k in NUTRIENTS}
    values['UnitName'] = 'Serving'
    return add_log(u, fields, values, recipe['FoodId'], recipe['Name'], 'TorveviaRecipe')


@track_action('AddUPCFood')
def add_upc_food(p, u, fields):
    values = {'NetCarbs': p.get('netcarbs'), 'Energy': p.get('calories'), 'Fat': p.get('fat'),
              'Fiber': p.get('fiber'), 'Protein': p.get('protein')}
    if not p.get('foodname') or any(number(v) is None for v in values.values()):
        return fail('The scanned item needs a name and numeric nutrients.')
    values = {k: round(number(v), 2) for k, v in values.items()}
    values['UnitName'] = p.get('unitname', '')
    return add_log(u, fields, values, p.int('foodid', -5), p.get('foodname'), 'UPCFood')


@track_action('EditDailyFoodLog')
def edit_daily_food_log(p, u, fields):
    logs = seed('foodlogs')
    row = next((r for r in logs if r['UserID'] == u['UserID'] and str(r['FoodLogID']) == p.get('foodlogid')), None)
    if row is None:
        return fail('No such food log entry.')
    food = find_food(row['FoodID'], u) if row['Type'] != 'TorveviaRecipe' else None
    values = scaled(food, p.get('unitid'), fields['Qty']) if food else None
    if values is None:
        # items without catalogue units (recipes, scans) scale with the amount
        ratio = fields['Qty'] / (number(row['Qty']) or 1)
        values = {k: round(number(row[k], 0) * ratio, 2) for k in NUTRIENTS}
    row.update(fields)
    row.update(values)
    return ok()


@route('POST', '/v1.php')
def upc_service(p, body):
    """The UPC lookup service: {"auth", "method", "params": {"upc"}} in, {"success", "result"} out."""
    body = body or {}
    if not body.get('auth'):
        return {'success': False, 'error': {'code': 401, 'message': 'An API key is required.'}}
    code = str((body.get('params') or {}).get('upc', ''))
    product = next((u for u in seed('upc') if u['upc'] == code), None)
    method = body.get('method')
    if product is None or method not in ('FetchProductByUPC', 'FetchNutritionFactsByUPC'):
        return {'success': False, 'error': {'code': 404, 'message': 'No product with UPC %s.' % code}}
    if method == 'FetchProductByUPC':
        return {'success': True, 'result': {'upc': code, 'brand': product['brand'], 'description': product['description'],
                                            'ProductHasNutritionFacts': product['facts'] is not None}}
    if product['facts'] is None:
        return {'success': False, 'error': {'code': 404, 'message': 'No nutrition facts for UPC %s.' % code}}
    result = dict(product['facts'], upc=code)
    return {'success': True, 'result': result}
