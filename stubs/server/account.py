"""The stand-in server's account actions: log in and the user profile."""
import secrets

from core import action, fail, ok, seed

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
