#!/usr/bin/env python3
# Stand-in written for this project: a small working replacement of the club's REST server
# (every endpoint of APIServices.java), run on this machine. Python 3 standard library only.
# It serves stubs/data.json, checks the "basic" signature built by MyAPI, keeps counts in memory
# and computes match/event/news dates from offsets in minutes relative to its own clock.
"""Usage: python3 stubs/server.py [--port 18080] [--data stubs/data.json] [--maintenance]
       [--maintenance-message TEXT] [--sponsor {image,default,ad,noimage}]
       [--min-version X] [--current-version X] [--password X]
Prints "ready" on stdout once listening; logs every request and its result on stderr."""

import argparse, base64, copy, datetime, hashlib, hmac, html, json, os, re, signal, socket, sys, threading
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.dirname(HERE)
ASSETS = os.path.join(REPO, "src", "main", "assets")
DEFAULTS = {"URLPath": "http://localhost:18080/api/", "URLPathShare": "http://localhost:18080/share",
            "IDSport": "2", "IDClub": "1", "WEBSERVICES_USER": "appsport", "WEBSERVICES_PWD": "appsport"}
PERIOD_KEYS = {"DEBUT_DE_MATCH", "MI_TEMPS", "REPRISE", "FIN_DU_TEMPS_REGLEMENTAIRE", "DEBUT_DES_PROLONGATIONS",
               "FIN_DES_PROLONGATIONS", "DEBUT_DES_TIRS_AU_BUT", "FIN_DE_MATCH"}
EVENT_DEFAULTS = {"IDTeam": 0, "name": "", "player": "", "comment": "", "chrono": "", "hasImage": False, "pathImage": "",
                  "highlighted": False, "background_color": 0, "likeCounter": 0, "notLikeCounter": 0,
                  "applause": 0, "sweetWords": 0, "shares": 0}
MATCH_DEFAULTS = {"scoreTeam1": 0, "scoreTeam2": 0, "tab_score_team_1": 0, "tab_score_team_2": 0, "duration": 90,
                  "followers": 0, "logoClubTeam1": None, "logoClubTeam2": None, "events": []}


def log(msg):
    sys.stderr.write(msg + "\n")
    sys.stderr.flush()


def read_properties(name):
    """Reads a Java .properties file of the app's assets (key=value, key: value, # comments)."""
    props = {}
    try:
        with open(os.path.join(ASSETS, name), encoding="utf-8") as f:
            for line in f:
                m = re.match(r"\s*((?:\\.|[^=:\s#!])+)\s*[=:\s]\s*(.*?)\s*$", line)
                if m and not line.lstrip().startswith(("#", "!")):
                    props[re.sub(r"\\(.)", r"\1", m.group(1))] = re.sub(r"\\(.)", r"\1", m.group(2))
    except OSError:
        log("warning: %s not found, using defaults" % name)
    return props


class Club:
    """The data and its in-memory counts; every mutation happens under the lock."""

    def __init__(self, data, args):
        self.d, self.args, self.lock, self.uploads = data, args, threading.Lock(), {}
        self.matches = {m["IDMatch"]: m for m in data["matches"]}
        self.events = {e["IDEvent"]: e for m in data["matches"] for e in m.get("events", [])}
        self.news = {n["IDNews"]: n for n in data["news"]}
        self.sponsors = {s["IDSponsors"]: s for s in data["sponsors"]}
        for e in self.events.values():
            for k, v in EVENT_DEFAULTS.items():
                e.setdefault(k, v)
            e.setdefault("info_temps", 1 if e.get("keyName") in PERIOD_KEYS else 0)
        for n in self.news.values():
            for k in ("views", "likes", "notLikes", "shares"):
                n.setdefault(k, 0)
        for s in self.sponsors.values():
            s.setdefault("displays", 0), s.setdefault("clicks", 0)


def followed(q):
    """The team ids of a "teams" query, a comma list as the app builds it (maybe with a trailing comma)."""
    return {int(t) for t in ",".join(q.get("teams", [])).split(",") if t.strip().isdigit()}


def iso(offset_min):
    t = datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(minutes=offset_min)
    return t.strftime("%Y-%m-%dT%H:%M:%SZ")


def render(obj, server):
    """Copy of a data object for the wire: offsets become ISO dates, {server} becomes the server's URL."""
    if isinstance(obj, dict):
        out = {k: render(v, server) for k, v in obj.items() if k not in ("date_offset_min", "active")}
        if "date_offset_min" in obj:
            out["date"] = iso(obj["date_offset_min"])
        return out
    if isinstance(obj, list):
        return [render(v, server) for v in obj]
    return obj.replace("{server}", server) if isinstance(obj, str) else obj


def render_match(m, server):
    out = dict(MATCH_DEFAULTS, myTeamManager=m.get("IDTeam", 0))
    out.update(m)
    out["events"] = sorted(out["events"], key=lambda e: -e.get("date_offset_min", 0))  # newest first
    return render(out, server)


class Handler(BaseHTTPRequestHandler):
    club = None  # set in main
    props = None
    protocol_version = "HTTP/1.1"

    # ---- plumbing ----
    def do_GET(self): self.handle_any("GET")
    def do_HEAD(self): self.handle_any("HEAD")
    def do_POST(self): self.handle_any("POST")
    def do_PATCH(self): self.handle_any("PATCH")

    def log_message(self, fmt, *a):
        log("%s %s" % (self.address_string(), fmt % a))

    def send(self, code, body, ctype="application/json; charset=utf-8", note=""):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8") if ctype.startswith("application/json") else body.encode("utf-8")
        self.note = note
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def log_request(self, code="-", size="-"):
        log('"%s" -> %s %s' % (self.requestline, code, getattr(self, "note", "")))

    def error(self, code, msg):
        self.send(code, {"error": code, "message": msg}, note=msg)

    def server_url(self):
        return "http://" + (self.headers.get("Host") or "localhost:%d" % self.server.server_address[1])

    def check_signature(self, method):
        p = self.props
        base = p["URLPath"] + p["IDSport"] + "/"
        full = self.server_url() + self.path
        ts = self.headers.get("X-Timestamp", "")
        key = (self.club.args.password or p["WEBSERVICES_PWD"]).encode("utf-8")
        digest = hmac.new(key, ("%s %s %s" % (method, full[len(base) - 2:], ts)).encode("utf-8"), hashlib.sha256).hexdigest()
        expected = "Basic " + base64.b64encode(("%s:%s" % (p["WEBSERVICES_USER"], digest)).encode("utf-8")).decode()
        return bool(ts) and hmac.compare_digest(self.headers.get("Authorization", ""), expected)

    def handle_any(self, method):
        self.note = ""
        try:
            length = int(self.headers.get("Content-Length") or 0)
            self.body = self.rfile.read(length) if length else b""
            url = urlsplit(self.path)
            api = urlsplit(self.props["URLPath"]).path + self.props["IDSport"] + "/"
            share = urlsplit(self.props["URLPathShare"]).path.rstrip("/") + "/"
            if url.path.startswith(api):
                if not self.check_signature(method):
                    return self.error(401, "bad or missing signature")
                return self.api(method, url.path[len(api):], parse_qs(url.query, keep_blank_values=True))
            if method in ("GET", "HEAD") and url.path.startswith("/images/"):
                return self.static(os.path.join(HERE, "images", os.path.basename(url.path)))
            if method in ("GET", "HEAD") and url.path.startswith(share):
                return self.share_page(url.path[len(share):], parse_qs(url.query))
            self.error(404, "not found")
        except Exception as exc:  # keep serving; report the failure
            log("error: %r" % exc)
            self.error(500, "server error: %s" % exc)

    def static(self, path):
        if not os.path.isfile(path):
            return self.error(404, "no such image")
        with open(path, "rb") as f:
            self.send(200, f.read(), "image/png" if path.endswith(".png") else "image/jpeg")

    def json_body(self):
        try:
            return json.loads(self.body.decode("utf-8") or "{}")
        except ValueError:
            return {}

    # ---- the API ----
    ROUTES = [
        ("GET", r"general/maintenance/(\d+)", "maintenance"),
        ("GET", r"matchs/(home|lives|history)", "match_list"),
        ("GET", r"matchs/(\d+)", "match"),
        ("PATCH", r"matchs/(\d+)/follower/1", "follow"),
        ("PATCH", r"events/(\d+)/(like|not_like|applause|sweet_words|share)", "event_count"),
        ("POST", r"share/(\d+)/event/(\d+)", "share_upload"),
        ("GET", r"notifications/(\d+)/light/(\d+)", "news_list"),
        ("GET", r"notifications/details/(\d+)/increase/(\d+)", "news_detail"),
        ("PATCH", r"notifications/(\d+)/(like|not_like|share)", "news_count"),
        ("GET", r"sponsors/(\d+)/active", "sponsor"),
        ("PATCH", r"sponsors/(\d+)/(increase|increase_click)", "sponsor_count"),
        ("GET", r"clubs/(\d+)/(apps|teams)", "club_list"),
        ("POST", r"login/version", "version"),
    ]

    def api(self, method, path, query):
        method = "GET" if method == "HEAD" else method
        for m, pattern, name in self.ROUTES:
            match = re.fullmatch(pattern, path)
            if match and m == method:
                return getattr(self, "api_" + name)(query, *match.groups())
        self.error(404 if not any(re.fullmatch(p, path) for _, p, _ in self.ROUTES) else 405, "no such endpoint")

    def ok(self, data, note=""):
        self.send(200, {"data": data}, note=note)

    def known_club(self, club_id):
        if int(club_id) != self.club.d["club"]["IDClub"]:
            self.error(404, "unknown club %s" % club_id)
            return False
        return True

    def api_maintenance(self, q, club_id):
        if not self.known_club(club_id):
            return
        a, m = self.club.args, self.club.d["maintenance"]
        self.send(200, {"maintenance_compagnon": bool(a.maintenance or m["maintenance_compagnon"]),
                        "message": a.maintenance_message if a.maintenance_message is not None else m["message"]})

    def api_match_list(self, q, kind):
        teams = followed(q)
        statuses = {"home": (1, 2, 3), "lives": (2,), "history": (3,)}[kind]
        with self.club.lock:
            ms = [m for m in self.club.d["matches"] if m["IDStatusMatch"] in statuses and m.get("IDTeam") in teams]
            # coming soonest first, then lives, then past ones newest first
            ms.sort(key=lambda m: (m["IDStatusMatch"], m["date_offset_min"] if m["IDStatusMatch"] == 1 else -m["date_offset_min"]))
            self.ok([render_match(m, self.server_url()) for m in ms], "%d matches" % len(ms))

    def api_match(self, q, match_id):
        m = self.club.matches.get(int(match_id))
        if not m:
            return self.error(404, "unknown match %s" % match_id)
        with self.club.lock:
            self.ok(render_match(m, self.server_url()))

    def api_follow(self, q, match_id):
        m = self.club.matches.get(int(match_id))
        if not m:
            return self.error(404, "unknown match %s" % match_id)
        with self.club.lock:
            m["followers"] = m.get("followers", 0) + 1
            self.ok({"IDMatch": m["IDMatch"], "followers": m["followers"]}, "followers=%d" % m["followers"])

    def api_event_count(self, q, event_id, what):
        e = self.club.events.get(int(event_id))
        if not e:
            return self.error(404, "unknown event %s" % event_id)
        field, step = {"like": ("likeCounter", 1), "not_like": ("notLikeCounter", 1), "share": ("shares", 1),
                       "applause": ("applause", None), "sweet_words": ("sweetWords", None)}[what]
        if step is None:
            try:
                step = int(str(self.json_body().get(what, "")).strip())
            except ValueError:
                return self.error(400, "body must hold {\"%s\": \"N\"}" % what)
        with self.club.lock:
            e[field] += step
            self.ok({k: e[k] for k in ("IDEvent", "likeCounter", "notLikeCounter", "applause", "sweetWords", "shares")},
                    "%s=%d" % (field, e[field]))

    def api_share_upload(self, q, club_id, event_id):
        if not self.known_club(club_id):
            return
        if int(event_id) not in self.club.events:
            return self.error(404, "unknown event %s" % event_id)
        m = re.search(r'boundary="?([^";]+)"?', self.headers.get("Content-Type", ""))
        if not m:
            return self.error(400, "multipart body expected")
        for part in self.body.split(b"--" + m.group(1).encode())[1:]:
            head, sep, content = part.partition(b"\r\n\r\n")
            if sep:
                ctype = re.search(rb"(?i)content-type:\s*([^\r\n]+)", head)
                self.club.uploads[int(event_id)] = (content[:-2] if content.endswith(b"\r\n") else content,
                                                    ctype.group(1).decode() if ctype else "image/jpeg")
                break
        else:
            return self.error(400, "no part in the multipart body")
        share = self.props["URLPathShare"].rstrip("/")
        self.ok({"IDEvent": int(event_id), "url": "%s/?type=event&club=%s&sport=%s&id=%s" % (share, club_id, self.props["IDSport"], event_id),
                 "image": "%s/images/event-%s.jpg" % (share, event_id)}, "%d bytes stored" % len(self.club.uploads[int(event_id)][0]))

    def share_page(self, rest, q):
        m = re.fullmatch(r"images/event-(\d+)\.jpg", rest)
        if m:
            up = self.club.uploads.get(int(m.group(1)))
            return self.send(200, up[0], up[1]) if up else self.error(404, "no image shared for this event")
        kind, eid = q.get("type", [""])[0], int((q.get("id") or ["0"])[0] or 0)
        if not rest and kind == "news" and eid in self.club.news:
            n = self.club.news[eid]
            return self.send(200, "<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body><h1>%s</h1>"
                             "<p>%s</p></body></html>" % tuple(html.escape(x) for x in (n["title"], n["title"], n["content"])),
                             "text/html; charset=utf-8")
        if rest or kind != "event":
            return self.error(404, "not found")
        e = self.club.events.get(eid)
        if not e:
            return self.error(404, "unknown event %s" % eid)
        mt = next(x for x in self.club.d["matches"] if e in x.get("events", []))
        text = " : ".join(x for x in (e["name"], e["player"]) if x)
        img = '<img src="images/event-%d.jpg" alt="">' % eid if eid in self.club.uploads else ""
        page = ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body>"
                "<h1>%s %s - %s %s</h1><p>%s %s</p><p>%s</p>") % tuple(html.escape(str(x)) for x in (
                    text, mt["clubTeam1"], mt.get("scoreTeam1", 0), mt.get("scoreTeam2", 0), mt["clubTeam2"],
                    e["chrono"], text, e["comment"]))
        self.send(200, page + img + "</body></html>", "text/html; charset=utf-8")

    def api_news_list(self, q, club_id, counter):
        if not self.known_club(club_id):
            return
        teams = followed(q) | {0}
        with self.club.lock:
            ns = sorted((n for n in self.club.d["news"] if n.get("IDTeam", 0) in teams), key=lambda n: -n["date_offset_min"])
            ns = [render(n, self.server_url()) for n in ns[:int(counter)]]
        self.ok(ns, "%d news" % len(ns))

    def api_news_detail(self, q, news_id, increase):
        n = self.club.news.get(int(news_id))
        if not n:
            return self.error(404, "unknown news %s" % news_id)
        with self.club.lock:
            if int(increase) == 1:
                n["views"] += 1
            self.ok(render(n, self.server_url()), "views=%d" % n["views"])

    def api_news_count(self, q, news_id, what):
        n = self.club.news.get(int(news_id))
        if not n:
            return self.error(404, "unknown news %s" % news_id)
        field = {"like": "likes", "not_like": "notLikes", "share": "shares"}[what]
        with self.club.lock:
            n[field] += 1
            self.ok({k: n[k] for k in ("IDNews", "views", "likes", "notLikes", "shares")}, "%s=%d" % (field, n[field]))

    def api_sponsor(self, q, club_id):
        if not self.known_club(club_id):
            return
        mode, ss = self.club.args.sponsor, self.club.d["sponsors"]
        pick = {"image": lambda s: s.get("active"), "noimage": lambda s: s.get("active"),
                "default": lambda s: s.get("defaut"), "ad": lambda s: s.get("showAdd")}[mode]
        s = next((s for s in ss if pick(s)), None)
        if not s:
            return self.error(404, "no sponsor for mode %s" % mode)
        with self.club.lock:
            out = render(s, self.server_url())
        if mode == "noimage":
            out["pathImage"] = ""
        self.ok(out, "sponsor %d (%s)" % (s["IDSponsors"], mode))

    def api_sponsor_count(self, q, sponsor_id, what):
        s = self.club.sponsors.get(int(sponsor_id))
        if not s:
            return self.error(404, "unknown sponsor %s" % sponsor_id)
        field = "displays" if what == "increase" else "clicks"
        with self.club.lock:
            s[field] += 1
            self.ok({"IDSponsors": s["IDSponsors"], "displays": s["displays"], "clicks": s["clicks"]}, "%s=%d" % (field, s[field]))

    def api_club_list(self, q, club_id, what):
        if self.known_club(club_id):
            self.ok(render(self.club.d[what], self.server_url()))

    def api_version(self, q):
        b, a = self.json_body(), self.club.args
        v = next((v for v in self.club.d["versions"]
                  if v["application"] == b.get("application") and v["plateform"] == b.get("plateform")), None)
        if not v:
            return self.error(404, "unknown application %s/%s" % (b.get("application"), b.get("plateform")))
        out = {"min_version": a.min_version or v["min_version"], "current_version": a.current_version or v["current_version"],
               "url_update": v["url_update"]}
        self.ok(out, "min=%s current=%s" % (out["min_version"], out["current_version"]))


class Server(ThreadingHTTPServer):
    """Dual stack, so "localhost" answers whether it resolves to ::1 or to 127.0.0.1."""
    allow_reuse_address = True
    daemon_threads = True
    address_family = socket.AF_INET6

    def server_bind(self):
        if self.address_family == socket.AF_INET6:
            self.socket.setsockopt(socket.IPPROTO_IPV6, socket.IPV6_V6ONLY, 0)
        super().server_bind()

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], ConnectionError):  # a client closing its kept-alive connection is normal
            super().handle_error(request, client_address)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the club's REST server.")
    ap.add_argument("--port", type=int, default=18080)
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--maintenance", action="store_true", help="answer maintenance mode on")
    ap.add_argument("--maintenance-message", help="maintenance message (default: the data's)")
    ap.add_argument("--sponsor", choices=["image", "default", "ad", "noimage"], default="image")
    ap.add_argument("--min-version", help="override the data's min_version")
    ap.add_argument("--current-version", help="override the data's current_version")
    ap.add_argument("--password", help="expected WEBSERVICES_PWD instead of config.properties'")
    args = ap.parse_args()

    props = dict(DEFAULTS)
    props.update(read_properties("config.properties"))
    props.update(read_properties("custom.properties"))
    with open(args.data, encoding="utf-8") as f:
        Handler.club = Club(copy.deepcopy(json.load(f)), args)
    Handler.props = props

    try:
        httpd = Server(("::", args.port), Handler)
    except OSError:  # no IPv6 here
        Server.address_family = socket.AF_INET
        httpd = Server(("0.0.0.0", args.port), Handler)

    def stop(*_):
        threading.Thread(target=httpd.shutdown, daemon=True).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    log("serving %s%s/ on port %d" % (props["URLPath"], props["IDSport"], args.port))
    print("ready", flush=True)
    httpd.serve_forever(poll_interval=0.1)
    httpd.server_close()


if __name__ == "__main__":
    main()
