"""The stand-in server's account actions: log in and the user profile."""
import secrets

from core import action, fail, ok, seed, table, user_for

PROFILE = ('UserID', 'UserName', 'FName', 'LName', 'Email', 'CurrentPhase', 'NetCarbsLevelLUTCode',
           'CurrentWeight', 'StartWeight', 'GoalWeight')


def profile(user):
    return {k: user[k] for k in PROFILE if k in user}


@action('Login')
def login(p):
    name = (p.get('username') or '').lower()
    for u in seed('users'):
        if u['UserName'].lower() == name and u['PasswordHash'] == p.get('password'):
            u['Token'] = secrets.token_hex(16)
            return ok(token=u['Token'], data={'Table': [profile(u)]})
    return fail('The username or password is incorrect.')


def current_weight(user):
    """The user's latest tracked weight, else the weight they signed up with."""
    weights = sorted((w for w in seed('weights') if w['UserID'] == user['UserID']), key=lambda w: w['When'])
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
