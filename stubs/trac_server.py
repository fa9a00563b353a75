#!/usr/bin/env python3
"""Stand-in for a Trac server's JSON-RPC endpoint, for running and testing the app here.

It serves the methods that TracJsonRpcClient calls, keeps its tickets in memory and listens on
127.0.0.1 only. POSTs to .../rpc or .../jsonrpc are anonymous; .../login/rpc and
.../login/jsonrpc ask for HTTP Basic credentials of a --user. It prints its port once it listens.

    python3 stubs/trac_server.py --port 8000 --user admin:secret
"""
import argparse
import base64
import json
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RESOLUTIONS = ["fixed", "invalid", "wontfix", "duplicate", "worksforme"]
FIELDS = [
    {"name": "summary", "label": "Summary", "type": "text"},
    {"name": "reporter", "label": "Reporter", "type": "text"},
    {"name": "owner", "label": "Owner", "type": "text"},
    {"name": "description", "label": "Description", "type": "textarea"},
    {"name": "type", "label": "Type", "type": "select", "value": "defect",
     "options": ["defect", "enhancement", "task"]},
    {"name": "status", "label": "Status", "type": "radio", "value": "new",
     "options": ["accepted", "assigned", "closed", "new", "reopened"]},
    {"name": "priority", "label": "Priority", "type": "select", "value": "major",
     "options": ["blocker", "critical", "major", "minor", "trivial"]},
    {"name": "milestone", "label": "Milestone", "type": "select", "value": "", "optional": True,
     "options": ["milestone1", "milestone2"]},
    {"name": "component", "label": "Component", "type": "select", "value": "component1",
     "options": ["component1", "component2"]},
    {"name": "version", "label": "Version", "type": "select", "value": "", "optional": True,
     "options": ["1.0", "2.0"]},
    {"name": "resolution", "label": "Resolution", "type": "radio", "optional": True,
     "options": RESOLUTIONS},
    {"name": "keywords", "label": "Keywords", "type": "text"},
    {"name": "cc", "label": "Cc", "type": "text"},
    {"name": "time", "label": "Created", "type": "time"},
    {"name": "changetime", "label": "Modified", "type": "time"},
]
VALUE_FIELDS = [f["name"] for f in FIELDS if f["type"] != "time"]


class RpcError(Exception):
    pass


def now():
    return datetime.now(timezone.utc).replace(microsecond=0)


def jsondate(date):
    return {"__jsonclass__": ["datetime", date.strftime("%Y-%m-%dT%H:%M:%S")]}


class Trac:
    def __init__(self):
        self.tickets = {}
        self.lock = threading.Lock()
        self.next_ts = 1

    def call(self, method, params, user):
        handler = getattr(self, method.replace(".", "_"), None)
        if not method.startswith(("system.", "ticket.")) or handler is None:
            raise RpcError("RPC method '%s' not found" % method)
        try:
            return handler(user, *params)
        except (TypeError, ValueError, KeyError, AttributeError) as e:
            raise RpcError("Invalid arguments for %s: %s" % (method, e))

    def ticket_of(self, tid):
        if tid not in self.tickets:
            raise RpcError("Ticket %s does not exist." % tid)
        return self.tickets[tid]

    def stamp(self, ticket, when):
        ticket["changetime"] = when
        ticket["_ts"] = str(self.next_ts)
        self.next_ts += 1

    def system_getAPIVersion(self, user):
        return [1, 1, 2]

    def system_multicall(self, user, *calls):
        responses = []
        for call in calls:
            try:
                result = self.call(call["method"], call.get("params", []), user)
                responses.append({"result": result, "error": None, "id": None})
            except RpcError as e:
                responses.append(error_response(e))
        return responses

    def ticket_query(self, user, qstr="status!=closed"):
        conditions = [c for c in qstr.split("&") if c]
        matches = []
        for tid, ticket in sorted(self.tickets.items()):
            ok = True
            for cond in conditions:
                negate = "!=" in cond
                field, values = cond.split("!=" if negate else "=", 1)
                if (ticket["values"].get(field, "") in values.split("|")) == negate:
                    ok = False
            if ok:
                matches.append(tid)
        return matches

    def ticket_get(self, user, tid):
        ticket = self.ticket_of(tid)
        attributes = dict(ticket["values"], _ts=ticket["_ts"],
                          time=jsondate(ticket["time"]), changetime=jsondate(ticket["changetime"]))
        return [tid, jsondate(ticket["time"]), jsondate(ticket["changetime"]), attributes]

    def ticket_getTicketFields(self, user):
        return FIELDS

    def ticket_create(self, user, summary, description, attributes=None, *rest):
        values = {f["name"]: f.get("value", "") for f in FIELDS if f["type"] != "time"}
        values.update({k: str(v) for k, v in (attributes or {}).items() if k in VALUE_FIELDS})
        values.update(summary=summary or "", description=description or "", status="new")
        values["reporter"] = values["reporter"] or user
        tid = max(self.tickets, default=0) + 1
        created = now()
        self.tickets[tid] = {"values": values, "time": created, "log": []}
        self.stamp(self.tickets[tid], created)
        return tid

    def ticket_getActions(self, user, tid):
        ticket = self.ticket_of(tid)
        if ticket["values"]["status"] == "closed":
            return [["leave", "leave", "The ticket will stay closed.", []],
                    ["reopen", "reopen", "The resolution will be deleted.", []]]
        return [
            ["leave", "leave", "The ticket will stay as it is.", []],
            ["resolve", "resolve", "Next status will be 'closed'.",
             [["action_resolve_resolve_resolution", "fixed", RESOLUTIONS]]],
            ["reassign", "reassign", "Next status will be 'assigned'.",
             [["action_reassign_reassign_owner", ticket["values"]["owner"], []]]],
            ["accept", "accept", "Next status will be 'accepted'.", []],
        ]

    def ticket_update(self, user, tid, comment, attributes=None, *rest):
        ticket = self.ticket_of(tid)
        attributes = attributes or {}
        if attributes.get("_ts", ticket["_ts"]) != ticket["_ts"]:
            raise RpcError("Ticket has been updated since last get().")
        old = dict(ticket["values"])
        values = dict(old)
        values.update({k: str(v) for k, v in attributes.items() if k in VALUE_FIELDS})
        action = attributes.get("action", "leave")
        if action == "resolve":
            values.update(status="closed",
                          resolution=attributes["action_resolve_resolve_resolution"])
        elif action == "reassign":
            values.update(status="assigned", owner=attributes["action_reassign_reassign_owner"])
        elif action == "accept":
            values.update(status="accepted", owner=user)
        elif action == "reopen":
            values.update(status="reopened", resolution="")
        elif action != "leave":
            raise RpcError("Unknown action '%s'." % action)
        when = now()
        for field in VALUE_FIELDS:
            if values[field] != old[field]:
                ticket["log"].append([when, user, field, old[field], values[field]])
        if comment:
            ticket["log"].append([when, user, "comment", "", comment])
        ticket["values"] = values
        self.stamp(ticket, when)
        return self.ticket_get(user, tid)

    def ticket_changeLog(self, user, tid, *rest):
        ticket = self.ticket_of(tid)
        return [[jsondate(row[0])] + row[1:] + [1] for row in ticket["log"]]


def error_response(e):
    return {"result": None, "id": None,
            "error": {"message": str(e), "code": -32603, "name": "JSONRPCError"}}


def make_handler(trac, users):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, headers=()):
            data = body.encode("utf-8")
            self.send_response(code)
            for name, value in headers:
                self.send_header(name, value)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def user(self):
            auth = self.headers.get("Authorization", "")
            if auth.startswith("Basic "):
                name, _, password = base64.b64decode(auth[6:]).decode("utf-8").partition(":")
                if users.get(name) == password:
                    return name
            return None

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            path = self.path.split("?")[0].rstrip("/")
            if not path.endswith(("/rpc", "/jsonrpc")):
                return self.send(404, '{"error": "not found"}')
            user = "anonymous"
            if path.endswith(("/login/rpc", "/login/jsonrpc")):
                user = self.user()
                if user is None:
                    return self.send(401, '{"error": "login required"}',
                                     [("WWW-Authenticate", 'Basic realm="trac"')])
            try:
                request = json.loads(body)
                with trac.lock:
                    result = trac.call(request["method"], request.get("params") or [], user)
                response = {"result": result, "error": None, "id": request.get("id")}
            except (RpcError, ValueError, KeyError, TypeError) as e:
                response = error_response(e)
            self.send(200, json.dumps(response))

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--user", action="append", default=[], help="NAME:PASSWORD")
    args = parser.parse_args()
    users = dict(u.split(":", 1) for u in args.user)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(Trac(), users))
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
