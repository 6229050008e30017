#!/usr/bin/env python3
"""STAND-IN for the platform's back-end services that the gateway routes to (they are other
programs and can't be had here). Answers any method and path with what it received: method,
path, query and headers, as JSON. Usage: python3 stubs/echo_server.py PORT"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit


class Echo(BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get('Content-Length') or 0)
        if length:
            self.rfile.read(length)
        url = urlsplit(self.path)
        body = json.dumps({'method': self.command, 'path': url.path, 'query': url.query,
                           'headers': dict(self.headers.items())}).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = do_OPTIONS = answer


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Echo).serve_forever()
