#!/usr/bin/env python3
"""Plain stand-in for the agents' server (standard library only).

Usage: server.py PORT [COMMAND ...]
Listens on 127.0.0.1:PORT, answers each POST /heartbeat with the next command given here (one per heartbeat,
in order; {} once they run out) and each POST /result with {}, and prints every heartbeat and result it gets.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

commands = list(sys.argv[2:])
next_id = 0


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        global next_id
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path == "/heartbeat":
            print("heartbeat", json.dumps(body), flush=True)
            answer = {}
            if commands:
                next_id += 1
                answer = {"command_id": str(next_id), "command": commands.pop(0), "timeout": 30}
        elif self.path == "/result":
            print("result", body.get("command_id"), body.get("command"), flush=True)
            for line in body.get("output", []):
                print("   ", line, flush=True)
            answer = {}
        else:
            self.send_error(404)
            return
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
