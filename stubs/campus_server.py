#!/usr/bin/env python3
"""Stand-in for the campus server and the update server, which can't be had here.

A small working replacement written from the app's calls (CampusViewModel, LoginFlow, CampusApi,
CampusStore, ReleaseInfo): accounts with invite-code registration, bearer tokens, a "demo" provider
whose sync jobs write its records into each user's change log, cursor-paged sync, and one optional
Android release with its download. Standard library only; all state is in memory.

    python3 stubs/campus_server.py --port 18768 --invite CODE [--invite CODE2 ...]
        [--release-apk FILE --release-code N --release-version V [--release-notes TEXT]]

It serves on 127.0.0.1 only. Times are epoch seconds; errors are {"detail": code}.
"""
import argparse
import datetime
import hashlib
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SCHOOL_ZONE = datetime.timezone(datetime.timedelta(hours=8))  # Asia/Shanghai has no DST
PAGE_SIZE = 50


class ApiError(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


class Campus:
    def __init__(self, invites, release):
        self.lock = threading.Lock()
        self.invites = set(invites)
        self.users = {}      # username -> {id, username, salt, hash}
        self.tokens = {}     # token -> user id, only while the session is live
        self.accounts = {}   # account id -> {id, owner, provider, checked_at, records}
        self.jobs = {}       # job id -> {state, error_code}
        self.changes = {}    # user id -> [change, ...]; a cursor is the count already seen
        self.release = release

    @staticmethod
    def _hash(password, salt):
        return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000).hex()

    def _session(self, user):
        token = secrets.token_urlsafe(32)
        self.tokens[token] = user["id"]
        return {"token": token, "user": {"id": user["id"], "username": user["username"]}}

    def register(self, body):
        username, password, invite = (str(body.get(k) or "") for k in ("username", "password", "invite_code"))
        if not username or not password:
            raise ApiError(400, "invalid_request")
        if invite not in self.invites:
            raise ApiError(403, "invalid_invite")
        if username in self.users:
            raise ApiError(409, "username_unavailable")
        self.invites.discard(invite)
        salt = os.urandom(16)
        user = {"id": f"u{len(self.users) + 1}", "username": username, "salt": salt, "hash": self._hash(password, salt)}
        self.users[username] = user
        self.changes[user["id"]] = []
        return self._session(user)

    def login(self, body):
        user = self.users.get(str(body.get("username") or ""))
        password = str(body.get("password") or "")
        if user is None or not secrets.compare_digest(user["hash"], self._hash(password, user["salt"])):
            raise ApiError(401, "invalid_credentials")
        return self._session(user)

    def user_of(self, header):
        if not header or not header.startswith("Bearer "):
            raise ApiError(401, "authentication_required")
        user_id = self.tokens.get(header[len("Bearer "):])
        if user_id is None:
            raise ApiError(401, "session_expired")
        return user_id

    def logout(self, header):
        self.user_of(header)
        del self.tokens[header[len("Bearer "):]]

    def list_accounts(self, user_id):
        return {"accounts": [{"id": a["id"], "provider": a["provider"], "checked_at": a["checked_at"]}
                             for a in self.accounts.values() if a["owner"] == user_id]}

    def add_account(self, user_id, body):
        if body.get("provider") != "demo":
            raise ApiError(400, "provider_not_implemented")
        account = {"id": f"a{len(self.accounts) + 1}", "owner": user_id, "provider": "demo", "checked_at": None, "records": {}}
        self.accounts[account["id"]] = account
        return {"job_id": self._sync_job(account)}

    def refresh(self, user_id, account_id):
        account = self.accounts.get(account_id)
        if account is None or account["owner"] != user_id:
            raise ApiError(404, "not_found")
        return {"job_id": self._sync_job(account)}

    def _sync_job(self, account):
        """Runs the provider's sync at once: new or changed records upsert."""
        job_id = f"j{len(self.jobs) + 1}"
        fresh = demo_records(account["id"], datetime.datetime.now(SCHOOL_ZONE).date())
        log = self.changes[account["owner"]]
        for record_id, (kind, payload) in fresh.items():
            if account["records"].get(record_id) != (kind, payload):
                log.append({"id": record_id, "kind": kind, "operation": "upsert", "payload": payload})
        account["records"] = fresh
        account["checked_at"] = int(time.time())
        self.jobs[job_id] = {"owner": account["owner"], "state": "succeeded", "error_code": None}
        return job_id

    def job(self, user_id, job_id):
        job = self.jobs.get(job_id)
        if job is None or job["owner"] != user_id:
            raise ApiError(404, "not_found")
        return {"state": job["state"], "error_code": job["error_code"]}

    def sync(self, user_id, cursor):
        log = self.changes[user_id]
        start = 0
        if cursor is not None:
            if not cursor.isdigit() or int(cursor) > len(log):
                raise ApiError(400, "invalid_cursor")
            start = int(cursor)
        page = log[start:start + PAGE_SIZE]
        end = start + len(page)
        return {"changes": page, "cursor": str(end), "server_time": int(time.time()), "has_more": end < len(log)}


def demo_records(account_id, today):
    """The demo provider's records for the week of today: courses with times, tasks with deadlines."""
    monday = today - datetime.timedelta(days=today.weekday())

    def at(day, hour, minute):
        return datetime.datetime.combine(day, datetime.time(hour, minute), SCHOOL_ZONE)

    records = {}
    courses = [("数据结构", "理科楼 C101", 0, 8, 0), ("计算机网络", "实训楼 A204", 2, 14, 0),
               ("操作系统", "教学楼 B310", 4, 10, 20), ("编译原理", "教学楼 B112", None, 15, 50)]
    for index, (title, place, weekday, hour, minute) in enumerate(courses, 1):
        day = today if weekday is None else monday + datetime.timedelta(days=weekday)
        start = at(day, hour, minute)
        records[f"{account_id}-course-{index}"] = ("course", {
            "title": title, "location": place, "source": "demo",
            "starts_at": start.isoformat(), "ends_at": (start + datetime.timedelta(minutes=95)).isoformat(),
            "source_url": f"https://campus.example/courses/{account_id}-{index}"})
    tasks = [("实验二：路由配置", "计算机网络", 2, "pending", True), ("习题 4", "数据结构", -1, "pending", False),
             ("课程报告提纲", "操作系统", 6, "completed", True)]
    for index, (title, course, days, status, link) in enumerate(tasks, 1):
        payload = {"title": title, "course": course, "source": "demo", "status": status,
                   "deadline": at(today + datetime.timedelta(days=days), 23, 59).isoformat()}
        if link:
            payload["source_url"] = f"https://campus.example/tasks/{account_id}-{index}"
        records[f"{account_id}-task-{index}"] = ("task", payload)
    return records


def load_release(args):
    if not args.release_apk:
        return None, None
    data = open(args.release_apk, "rb").read()
    digest = hashlib.sha256(data).hexdigest()
    release = {"package_name": "dev.campus.hub", "version_code": args.release_code,
               "version_name": args.release_version, "min_sdk": 26,
               "notes": args.release_notes, "sha256": digest, "size": len(data),
               "download_path": f"/downloads/{digest}.apk"}
    return release, data


def make_handler(campus, apk_bytes):
    routes = [
        ("POST", r"/api/v1/auth/register", lambda h, m, b: campus.register(b)),
        ("POST", r"/api/v1/auth/login", lambda h, m, b: campus.login(b)),
        ("POST", r"/api/v1/auth/logout", lambda h, m, b: campus.logout(h)),
        ("GET", r"/api/v1/accounts", lambda h, m, b: campus.list_accounts(campus.user_of(h))),
        ("POST", r"/api/v1/accounts", lambda h, m, b: campus.add_account(campus.user_of(h), b)),
        ("POST", r"/api/v1/accounts/([^/]+)/refresh", lambda h, m, b: campus.refresh(campus.user_of(h), m.group(1))),
        ("GET", r"/api/v1/jobs/([^/]+)", lambda h, m, b: campus.job(campus.user_of(h), m.group(1))),
    ]

    class Handler(BaseHTTPRequestHandler):
        def _send(self, status, body=None, content_type="application/json"):
            data = b"" if body is None else body if isinstance(body, bytes) else json.dumps(body).encode()
            self.send_response(status)
            if body is not None:
                self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def _handle(self, method):
            url = urlsplit(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"{}") if length else {}
                if not isinstance(body, dict):
                    raise ApiError(400, "invalid_request")
                with campus.lock:
                    if method == "GET" and url.path == "/api/v1/releases/android":
                        return self._send(200, {"release": campus.release})
                    if method == "GET" and campus.release and url.path == campus.release["download_path"]:
                        return self._send(200, apk_bytes, "application/vnd.android.package-archive")
                    if method == "GET" and url.path == "/api/v1/sync":
                        cursor = parse_qs(url.query).get("cursor", [None])[0]
                        return self._send(200, campus.sync(campus.user_of(self.headers.get("Authorization")), cursor))
                    for verb, pattern, action in routes:
                        match = re.fullmatch(pattern, url.path)
                        if verb == method and match:
                            result = action(self.headers.get("Authorization"), match, body)
                            return self._send(204) if result is None else self._send(200, result)
                raise ApiError(404, "not_found")
            except ApiError as error:
                self._send(error.status, {"detail": error.code})
            except ValueError:
                self._send(400, {"detail": "invalid_request"})

        def do_GET(self):
            self._handle("GET")

        def do_POST(self):
            self._handle("POST")

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in campus and update server (127.0.0.1).")
    parser.add_argument("--port", type=int, default=18768)
    parser.add_argument("--invite", action="append", default=[], help="an invite code, good for one registration")
    parser.add_argument("--release-apk")
    parser.add_argument("--release-code", type=int, default=0)
    parser.add_argument("--release-version", default="")
    parser.add_argument("--release-notes", default="")
    args = parser.parse_args()
    release, apk_bytes = load_release(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(Campus(args.invite, release), apk_bytes))
    print(f"campus stand-in on http://localhost:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
