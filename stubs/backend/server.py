#!/usr/bin/env python3
# Stand-in for the feedback backend: an HTTP server on 127.0.0.1 that takes
# POST /index.php/feedback with the JSON that the app's Gson writes from a FeedbackData, keeps
# each item (and prints it), and answers true, or false for a body that is not a feedback item.
# Usage: stubs/backend/server.py [PORT]   (default 8080)
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

TEXT_FIELDS = ("manufacturer", "model", "product", "device", "display", "radio", "rilOption", "info")
items = []


def is_feedback(body):
    try:
        item = json.loads(body)
    except ValueError:
        return None
    if not isinstance(item, dict) or item.get("ok") not in (0, 1) or not isinstance(item.get("date"), str):
        return None
    if not all(isinstance(item.get(field), str) for field in TEXT_FIELDS):
        return None
    return item


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/index.php/feedback":
            self.send_error(404)
            return
        item = is_feedback(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        if item is not None:
            items.append(item)
            print(json.dumps(item), flush=True)
        answer = b"true" if item is not None else b"false"
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
