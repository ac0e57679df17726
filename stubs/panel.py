#!/usr/bin/env python3
"""Stand-in for an IPTV panel (an Xtream-style player_api.php and a get.php M3U playlist), for
trying the library here; not a real panel. Every reply is computed from catalog.json beside this
file, with EPG times laid relative to the current time. Listens on 127.0.0.1 only.

    python3 stubs/panel.py --port 8080
"""
import argparse
import base64
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CATALOG = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json")))


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def account(q):
    user = next((a for a in CATALOG["accounts"] if a["username"] == q.get("username")), None)
    return user if user and user["password"] == q.get("password") else None


def programs(stream_id, now):
    """The channel's EPG, each program placed at its minute offset from now."""
    out = []
    for i, p in enumerate(CATALOG["epg"].get(str(stream_id), [])):
        start = now + p["start_min"] * 60
        end = start + p["length_min"] * 60
        out.append({"id": str(i + 1), "title": b64(p["title"]), "description": b64(p["description"]),
                    "start": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(start)),
                    "end": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(end)),
                    "start_timestamp": str(start), "stop_timestamp": str(end)})
    return out


def episodes(show):
    """Episodes keyed by season, with ids built from the series id, season and position."""
    out = {}
    for season, eps in show["seasons"].items():
        out[season] = [{"id": "%s%02d%02d" % (show["series_id"], int(season), n), "episode_num": n,
                        "season": int(season), "title": "%s S%02dE%02d - %s" % (show["name"], int(season), n, e["title"]),
                        "container_extension": e["ext"],
                        "info": {"plot": e["title"], "movie_image": show["cover"], "duration_secs": e["duration_secs"]}}
                       for n, e in enumerate(eps, 1)]
    return out


def find(rows, key, value):
    return next((r for r in rows if str(r[key]) == value), None)


def action_reply(action, q):
    now = int(time.time()) // 60 * 60
    if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
        return [dict(c, parent_id=0) for c in CATALOG[action[4:]]]
    if action == "get_live_streams":
        return [dict(s, stream_type="live") for s in CATALOG["live_streams"]]
    if action == "get_vod_streams":
        return [dict({k: v for k, v in s.items() if k != "info"}, stream_type="movie") for s in CATALOG["vod_streams"]]
    if action == "get_series":
        return [{k: v for k, v in s.items() if k != "seasons"} for s in CATALOG["series"]]
    if action == "get_vod_info":
        movie = find(CATALOG["vod_streams"], "stream_id", q.get("vod_id"))
        if movie is None:
            return {"info": [], "movie_data": []}
        info = dict(movie["info"], movie_image=movie["stream_icon"], rating=movie["rating"])
        return {"info": info, "movie_data": {"stream_id": movie["stream_id"], "name": movie["name"],
                                             "container_extension": movie["container_extension"]}}
    if action == "get_series_info":
        show = find(CATALOG["series"], "series_id", q.get("series_id"))
        if show is None:
            return {"seasons": [], "info": [], "episodes": []}
        info = {k: show[k] for k in ("name", "cover", "plot", "genre", "releaseDate", "rating")}
        return {"seasons": [{"season_number": int(n)} for n in show["seasons"]], "info": info,
                "episodes": episodes(show)}
    if action == "get_short_epg":
        ahead = [p for p in programs(q.get("stream_id"), now) if int(p["stop_timestamp"]) > now]
        return {"epg_listings": ahead[:int(q.get("limit") or 4)]}
    if action == "get_simple_data_table":
        channel = find(CATALOG["live_streams"], "stream_id", q.get("stream_id"))
        days = channel["tv_archive_duration"] if channel and channel["tv_archive"] else 0
        listings = programs(q.get("stream_id"), now)
        for p in listings:
            ended = int(p["stop_timestamp"]) <= now
            kept = int(p["start_timestamp"]) >= now - days * 86400
            p["has_archive"] = 1 if days and ended and kept else 0
            p["now_playing"] = 1 if int(p["start_timestamp"]) <= now < int(p["stop_timestamp"]) else 0
        return {"epg_listings": listings}
    return []


def m3u(host, user):
    base = "http://%s" % host
    cred = "%s/%s" % (user["username"], user["password"])
    names = {c["category_id"]: c["category_name"] for k in ("live_categories", "vod_categories", "series_categories")
             for c in CATALOG[k]}
    lines = ['#EXTM3U url-tvg="%s/xmltv.php?username=%s&password=%s"' % (base, user["username"], user["password"])]

    def entry(tvg_id, name, logo, cat, url, chno=None):
        extra = ' tvg-chno="%s"' % chno if chno is not None else ""
        lines.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s"%s,%s'
                     % (tvg_id, name, logo, names[cat], extra, name))
        lines.append(url)

    for c in CATALOG["live_streams"]:
        entry(c["epg_channel_id"], c["name"], c["stream_icon"], c["category_id"],
              "%s/live/%s/%s.ts" % (base, cred, c["stream_id"]), c["num"])
    for m in CATALOG["vod_streams"]:
        entry("", "%s (%s)" % (m["name"], m["year"]), m["stream_icon"], m["category_id"],
              "%s/movie/%s/%s.%s" % (base, cred, m["stream_id"], m["container_extension"]))
    for s in CATALOG["series"]:
        for eps in episodes(s).values():
            for e in eps:
                entry("", "%s S%02dE%02d" % (s["name"], e["season"], e["episode_num"]), s["cover"], s["category_id"],
                      "%s/series/%s/%s.%s" % (base, cred, e["id"], e["container_extension"]))
    return "\n".join(lines) + "\n"


class Panel(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        user = account(q)
        if url.path == "/player_api.php":
            action = q.get("action")
            if user is None:
                return self.send(401, {"user_info": {"auth": 0}}) if action else self.send(200, {"user_info": {"auth": 0}})
            if not action:
                return self.send(200, {
                    "user_info": {"username": user["username"], "auth": 1, "status": user["status"],
                                  "allowed_output_formats": user["allowed_output_formats"]},
                    "server_info": {"timezone": CATALOG["timezone"], "timestamp_now": int(time.time())}})
            return self.send(200, action_reply(action, q))
        if url.path == "/get.php":
            if user is None:
                return self.send(403, "forbidden\n", "text/plain")
            return self.send(200, m3u(self.headers.get("Host", "127.0.0.1"), user), "audio/x-mpegurl")
        self.send(404, "not found\n", "text/plain")


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    port = parser.parse_args().port
    print("stand-in panel on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Panel).serve_forever()
