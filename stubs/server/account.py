"""The stand-in server's account actions: log in, reset a password, register (with or without the free
kit offer), order the kit and ask whether one was ordered, the user profile; and the announcement page."""
import hashlib
import re
import secrets
from datetime import datetime

from core import action, fail, next_id, ok, route, seed, table, user_for

PROFILE = ('UserID', 'UserName', 'FName', 'LName', 'Email', 'CurrentPhase', 'NetCarbsLevelLUTCode',
           'CurrentWeight', 'StartWeight', 'GoalWeight')
OFFER = 'freekit2013'
STATES = set('AL AK AZ AR CA CO CT DE DC FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE NV NH NJ NM '
             'NY NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY'.split())
OUTBOX = []  # the mails the server has sent, newest last

ANNOUNCEMENT = ('<!DOCTYPE html>\n<html><head><title>How it works</title></head>\n'
                '<body><h1>How it works</h1><p>New diets are here: pick a phase, track your carbs, '
                'and watch your progress.</p></body></html>\n')


def profile(user):
    return {k: user[k] for k in PROFILE if k in user}


def find_user(name):
    name = (name or '').lower()
    return next((u for u in seed('users') if u['UserName'].lower() == name), None)


@action('Login')
def login(p):
    u = find_user(p.get('username'))
    if u is not None and u['PasswordHash'] == p.get('password'):
        u['Token'] = secrets.token_hex(16)
        return ok(token=u['Token'], data={'Table': [profile(u)]})
    return fail('The username or password is incorrect.')


@action('ResetPassword')
def reset_password(p):
    """Sets a new temporary password for the user named by username or email, and mails it."""
    key = (p.get('emailusername') or '').strip().lower()
    u = next((u for u in seed('users') if key and key in (u['UserName'].lower(), u['Email'].lower())), None)
    if u is None:
        return fail('No account matches that email or username.')
    password = secrets.token_urlsafe(6)
    u['PasswordHash'] = hashlib.md5(password.encode('utf-8')).hexdigest()
    u.pop('Token', None)
    OUTBOX.append({'To': u['Email'], 'Subject': 'Your new password', 'Body': password})
    return ok()


def address(p):
    return {k: (p.get(k) or '').strip() for k in ('street', 'city', 'state', 'zip')}


def checked(addr):
    """(the address as the post office writes it, or None when it can't be delivered to)."""
    street = ' '.join(addr['street'].split())
    city = ' '.join(addr['city'].split()).title()
    state = addr['state'].upper()
    if not re.match(r'^\d+\s+\S', street) or not city or state not in STATES or not re.match(r'^\d{5}(-\d{4})?$', addr['zip']):
        return None
    return {'street': street, 'city': city, 'state': state, 'zip': addr['zip']}


def same_place(a, b):
    return a['street'].lower() == b['street'].lower() and a['zip'][:5] == b['zip'][:5]


def order_kit(p, user):
    """Checks the address as asked (checkaddress) and places the kit order for user.
    Returns (failure message, success message, the order), each None when there is none."""
    if p.get('offercode') != OFFER:
        return 'The offer code is not valid.', None, None
    addr = address(p)
    verified = checked(addr)
    if p.get('checkaddress', 'true').lower() != 'false':
        if verified is None:
            return 'INVALID_ADDRESS', None, None
        if verified != addr:
            return 'ADDRESS_CHANGED', None, None
    orders = seed('orders')
    if any(o['OfferCode'] == OFFER and (o['UserID'] == user['UserID'] or same_place(o, verified or addr)) for o in orders):
        return None, 'FREEKIT_LIMITED_TO_ONE', None
    order = dict(verified or addr, OrderID=next_id(orders, 'OrderID'), UserID=user['UserID'], OfferCode=OFFER,
                 Verified=verified == addr)
    orders.append(order)
    return None, None if order['Verified'] else 'ADDRESS_NOT_VERIFIED', order


def register(p, with_offer):
    if not p.get('username') or not p.get('password'):
        return fail('A username and a password are needed.')
    if find_user(p.get('username')) is not None:
        return fail('USER_NAME_ALREADY_EXIST')
    users = seed('users')
    u = {'UserID': next_id(users, 'UserID'), 'UserName': p.get('username'),
         'PasswordHash': hashlib.md5(p.get('password').encode('utf-8')).hexdigest(),
         'FName': p.get('fname', ''), 'LName': p.get('lname', ''), 'Email': p.get('email', ''),
         'Phone': p.get('phone', ''), 'CurrentPhase': p.int('curphase'),
         'StartWeight': p.get('curweight', ''), 'GoalWeight': p.get('goalweight', ''),
         'CurrentWeight': p.get('curweight', ''), 'HeightFt': p.get('heightft', '0'),
         'HeightIn': p.get('heightin', '0'), 'ToggleYN': 1}
    code = p.get('netcarbslevelcode') or p.get('carbscode')
    if code:
        u['NetCarbsLevelLUTCode'] = int(code)
    message = None
    if with_offer:
        error, message, order = order_kit(p, u)
        if error:
            return fail(error)
    users.append(u)
    u['Token'] = secrets.token_hex(16)
    reply = ok(token=u['Token'], data={'Table': [profile(u)]})
    if message:
        reply['message'] = message
    return reply


@action('RegisterUser')
def register_user(p):
    return register(p, False)


@action('RegisterUserWithOffer')
def register_user_with_offer(p):
    return register(p, True)


@action('OrderOffer')
def order_offer(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    error, message, order = order_kit(p, u)
    if error:
        return fail(error)
    reply = ok(data={'OrderID': order['OrderID']} if order else {})
    if message:
        reply['message'] = message
    return reply


@action('HasOrderedQuickStartKit')
def has_ordered_quick_start_kit(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    offer = p.get('offercode') or OFFER
    return ok(HasFreeKit=int(any(o['UserID'] == u['UserID'] and o['OfferCode'] == offer for o in seed('orders'))))


def current_weight(user):
    """The user's latest tracked weight, else the weight they signed up with."""
    weights = sorted((w for w in seed('weights') if w['UserID'] == user['UserID']), key=lambda w: datetime.strptime(w['When'], '%m/%d/%Y %H:%M:%S'))
    return weights[-1]['Weight'] if weights else user['CurrentWeight']


@action('GetUserInfo')
def get_user_info(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    row = profile(u)
    row.update(CurrentWeight=current_weight(u), ToggleYN=u['ToggleYN'])
    return table([row])


@action('UpdateUserProfile')
def update_user_profile(p):
    u = user_for(p)
    if u is None:
        return fail('Invalid token.')
    for field, key in (('FName', 'fname'), ('LName', 'lname'), ('UserName', 'username'), ('Email', 'email'),
                       ('GoalWeight', 'goalweight')):
        if p.get(key):
            u[field] = p.get(key)
    if p.get('curphase'):
        u['CurrentPhase'] = p.int('curphase')
    if p.get('netcarbslevelcode'):
        u['NetCarbsLevelLUTCode'] = p.int('netcarbslevelcode')
    if p.get('showtorveviamenu'):
        u['ToggleYN'] = p.int('showtorveviamenu')
    row = profile(u)
    row.update(CurrentWeight=current_weight(u), ToggleYN=u['ToggleYN'])
    return table([row])


@route('HEAD', '/how-it-works')
def how_it_works_head(p):
    return 200, ANNOUNCEMENT, 'text/html; charset=utf-8'


@route('GET', '/how-it-works')
def how_it_works(p, body):
    return 200, ANNOUNCEMENT, 'text/html; charset=utf-8'
