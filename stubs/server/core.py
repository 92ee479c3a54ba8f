"""The stand-in server's plumbing: HTTP on loopback, form and JSON bodies, parameter names matched
without regard to case (as the original server's were), the stored state, users and tokens.
Each area's module registers its backend actions with @action and its other paths with @route."""
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
ACTIONS = {}
ROUTES = {}
LOCK = threading.RLock()
STATE = {}


def action(name):
    def register(fn):
        ACTIONS[name.lower()] = fn
        return fn
    return register


def route(method, path):
    def register(fn):
        ROUTES[(method, path)] = fn
        return fn
    return register


def seed(name):
    """The stored state named name, first read from data/<name>.json."""
    with LOCK:
        if name not in STATE:
            with open(os.path.join(DATA, name + '.json'), encoding='utf-8') as f:
                STATE[name] = json.load(f)
        return STATE[name]


def next_id(rows, key):
    return max([int(r[key]) for r in rows] + [0]) + 1


class Params(dict):
    """Request fields, looked up without regard to case."""

    def get(self, name, default=None):
        return dict.get(self, name.lower(), default)

    def int(self, name, default=0):
        try:
            return int(float(self.get(name)))
        except (TypeError, ValueError):
            return default


def ok(**fields):
    return dict(success=True, **fields)


def fail(message):
    return {'success': False, 'message': message}


def table(rows, **more):
    data = {'Table': rows}
    data.update(more)
    return ok(data=data)


def user_for(p):
    """The user whose id and token the request carries, or None."""
    uid, token = p.int('userid'), p.get('token')
    for u in seed('users'):
        if u['UserID'] == uid and u.get('Token') and u['Token'] == token:
            return u
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def log_message(self, fmt, *args):
        if os.environ.get('STUB_SERVER_LOG'):
            BaseHTTPRequestHandler.log_message(self, fmt, *args)

    def reply(self, status, body, ctype='application/json; charset=utf-8'):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def handle_any(self):
        url = urlsplit(self.path)
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length) if length else b''
        p = Params((k.lower(), v) for k, v in parse_qsl(url.query, keep_blank_values=True))
        ctype = self.headers.get('Content-Type', '')
        if 'json' in ctype:
            body = json.loads(raw.decode('utf-8') or '{}')
        else:
            body = None
            p.update((k.lower(), v) for k, v in parse_qsl(raw.decode('iso-8859-1'), keep_blank_values=True))
        fn = ROUTES.get((self.command, url.path))
        with LOCK:
            if fn is not None:
                result = fn(p, body) if self.command != 'HEAD' else fn(p)
            elif self.command == 'POST' and url.path.endswith('Functions.ashx') and p.get('action', '').lower() in ACTIONS:
                result = ACTIONS[p.get('action').lower()](p)
            else:
                result = (404, 'Not found', 'text/plain')
        if isinstance(result, tuple):
            self.reply(*result)
        elif isinstance(result, str):
            self.reply(200, result, 'text/plain; charset=utf-8')
        else:
            self.reply(200, result)

    do_GET = do_POST = do_HEAD = handle_any


def serve(port):
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('listening on %d' % httpd.server_address[1], flush=True)
    httpd.serve_forever()
