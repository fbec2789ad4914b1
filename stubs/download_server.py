#!/usr/bin/env python3
"""Stand-in for the app's download server (https://downloads.example).

Serves over TLS, with the self-signed certificate beside this file, the data pack at
/s/resources/dtd and /dtd, and the version file "version:<n>;app_version:<x>" at /version.txt.
The query string is ignored; any other path, or a missing pack, gives 404. Prints "ready" once
it listens.

Usage: download_server.py [--port 443] [--pack target/dtd] [--version 5] [--app-version 1.0]
"""
import argparse
import os
import ssl
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--pack", default="target/dtd")
    parser.add_argument("--version", default="5")
    parser.add_argument("--app-version", default="1.0")
    options = parser.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            path = urlsplit(self.path).path
            body = None
            if path == "/version.txt":
                body = ("version:%s;app_version:%s" % (options.version, options.app_version)).encode()
            elif path in ("/s/resources/dtd", "/dtd") and os.path.isfile(options.pack):
                with open(options.pack, "rb") as pack:
                    body = pack.read()
            if body is None:
                self.send_error(404)
                return
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "server-cert.pem"), os.path.join(HERE, "server-key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
