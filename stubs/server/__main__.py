"""Stand-in for the servers the app talks to, which can't be had here: the backend (Functions.ashx,
form POSTs named by "action"), the UPC lookup service, the recipe image handler, the announcement page
and the places service. One small program on a loopback port, answering from its stored state, which
starts from the seed files in data/.

    python3 stubs/server [--port N]     (prints "listening on N" once it is up)

Point the app at it with the system properties torvevia.api.url, torvevia.upc.url, torvevia.image.url,
torvevia.announce.url and torvevia.places.url (see the README)."""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import core  # noqa: E402

for module in ('account', 'food', 'plan', 'recipes', 'places'):
    if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), module + '.py')):
        __import__(module)

if __name__ == '__main__':
    port = int(sys.argv[sys.argv.index('--port') + 1]) if '--port' in sys.argv else 0
    core.serve(port)
