#!/usr/bin/env python3
"""Stand-in for the app's ad server and app-list server, which can't be reached from here.

Usage: python3 stubs/server.py PORT DATAFILE
Listens on 127.0.0.1:PORT, logs each request, and computes every answer from DATAFILE (see
stubs/data.json): the config of a package, a house ad whose package's MD5 is not among the posted
p[], the ad's page, and the list of discounted apps.
"""
import hashlib
import html
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/paid_apps":
            # An icon given as a path is served from here; the server has no images, so it is a 404.
            base = "http://%s:%d" % self.server.server_address
            apps = [dict(app, icon=base + app["icon"]) for app in DATA["apps"]]
            return self.reply("application/json", json.dumps(apps))
        for ad in DATA["ads"]:
            if ad["url"] == self.path:
                page = ('<html><body><h1>%s</h1><a href="market://details?id=%s">Install</a></body></html>'
                        % (html.escape(ad["title"]), html.escape(ad["package"])))
                return self.reply("text/html", page)
        self.send_error(404)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        self.log_message("form %s", form)
        if self.path == "/pub_manager/config":
            answer = {}
            config = DATA["configs"].get(form.get("package", [""])[0])
            if config is not None:
                answer["data"] = config
        elif self.path == "/cpub/serve":
            excluded = set(form.get("p[]", []))
            answer = {"settings": DATA["settings"]}
            for ad in DATA["ads"]:
                if hashlib.md5(ad["package"].encode("utf-8")).hexdigest() not in excluded:
                    answer["ad"] = ad
                    break
        else:
            return self.send_error(404)
        self.reply("application/json", json.dumps(answer))

    def reply(self, content_type, body):
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    with open(sys.argv[2], encoding="utf-8") as f:
        DATA = json.load(f)
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
