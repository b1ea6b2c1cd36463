"""Replacements of the broadcasters' now-playing APIs the app's code names by host (stubs/).

Each answers in the shape its parser in the app reads (coeur.Livemeta, M6LastTracks,
TitrageLagardere, OnairNrj, OnAirScoop, TitleDiffusionsFg, MetasFg, NrjAudio; /cache/titrage also
as the official history's lagardere-history extraction reads it), from what the replacement
streams of stubs/radios.py are playing: the station is found in
stubs/donnees/stations.json by the catalogue field the app builds the address from (rf_id,
id, idplayer, scoop_id, fg_idmds). Not the broadcasters' servers: stand-ins for this machine.
"""
import json
import re
import time

import commun
from commun import erreur, iso, json_, route, route_prefixe
from radios import diffuses, morceau_a, stations

M6 = {"www.funradio.fr": "fun", "www.rtl.fr": "rtl", "www.rtl2.fr": "rtl2"}
LAGARDERE = {"www.rfm.fr": "rfm", "www.europe2.fr": "europe2"}
NRJ = {"www.nostalgie.fr": "nostalgie", "www.rireetchansons.fr": "rire", "www.nrj.fr": "nrj", "www.cheriefm.fr": "cherie"}


def trouver(condition):
    return next((s for s in stations() if condition(s)), None)


def joues(s, combien, jusqua=None):
    """Les [combien] derniers morceaux joués par le flux de [s] (en cours compris), du plus récent."""
    maintenant = int(jusqua or time.time())
    return diffuses(s, maintenant - 6 * 3600, maintenant)[::-1][:combien]


def introuvable():
    return erreur(404, "introuvable", "Aucune station à cette adresse.")


# --- Radio France : livemeta ---

@route_prefixe("/livemeta/live/", hote="api.radiofrance.fr")
def livemeta(r):
    m = re.fullmatch(r"/livemeta/live/(\d+)/transistor_musical_player", r.chemin)
    s = m and trouver(lambda s: str(s.get("rf_id")) == m.group(1))
    if not s:
        return introuvable()
    a, t, debut, fin = morceau_a(s, int(time.time()))
    return json_(200, {"now": {"secondLine": "%s • %s" % (a, t), "startTime": debut, "endTime": fin},
                       "delayToRefresh": max(fin - int(time.time()), 1) * 1000})


# --- M6 : /ws/live/{id}/last-tracks ---

def last_tracks(r):
    m = re.fullmatch(r"/ws/live/([0-9a-f]{24})/last-tracks", r.chemin)
    s = m and trouver(lambda s: s["id"] == m.group(1) and s.get("groupe") == M6[r.hote])
    if not s:
        return introuvable()
    return json_(200, [{"artist": a, "title": t, "startDate": d * 1000, "endDate": f * 1000} for a, t, d, f in joues(s, 10)])


# --- Lagardère : /cache/titrage/{idplayer} ---

def titrage(r):
    m = re.fullmatch(r"/cache/titrage/(\d+)", r.chemin)
    cle = LAGARDERE[r.hote]
    s = m and trouver(lambda s: s.get("idplayer") == m.group(1) or s["id"] == "lag-%s-%s" % (cle, m.group(1)))
    if not s:
        return introuvable()
    # timestamp : ce que lit TitrageLagardere ; time et raw (type, durée) : l'historique officiel
    # (ExtractionsOfficielles « lagardere-history »), qui lit toute la liste nowplaying.
    liste = [{"artist": a, "title": t, "timestamp": d, "time": iso(d).replace("Z", "+00:00"),
              "raw": {"type": "song", "duration": time.strftime("%H:%M:%S", time.gmtime(f - d))}} for a, t, d, f in joues(s, 11)]
    return json_(200, {"nowplaying": liste, "history": liste[1:]})


# --- NRJ : /onair.json, toutes les webradios du site ---

def onair(r):
    reseau = NRJ[r.hote]
    sortie = []
    for s in stations():
        m = re.fullmatch(r"nrjg-([a-z0-9]+)-([0-9A-Za-z_-]+)", s["id"])
        if m and m.group(1) == reseau:
            playlist = [{"song": {"id": n + 1, "artist": a, "title": t}, "start_timestamp": d, "end_timestamp": f}
                        for n, (a, t, d, f) in enumerate(joues(s, 3)[::-1])]
            sortie.append({"id": m.group(2), "name": s["nom"], "playlist": playlist})
    return json_(200, sortie)


# --- Radioscoop : /player/getOnAir.php?stream={scoopId} ---

@route("/player/getOnAir.php", hote="api.radioscoop.com")
def scoop(r):
    s = trouver(lambda s: str(s.get("scoop_id")) == r.params.get("stream", ""))
    if not s:
        return json_(200, {"result": []})
    a, t, d, f = morceau_a(s, int(time.time()))
    duree = time.strftime("%H:%M:%S", time.gmtime(f - d))
    return json_(200, {"result": [{"status": "playing", "artist": a, "title": t, "time": iso(d).replace("Z", "+00:00"),
                                   "duration": "1970-01-01T" + duree}]})


# --- Radio FG : /api/TitleDiffusions et le flux SSE /ws/metas ---

@route("/api/TitleDiffusions", hote="www.radiofg.com")
def title_diffusions(r):
    s = trouver(lambda s: s.get("fg_idmds") == r.params.get("radioStreamId"))
    if not s:
        return json_(200, [])
    # date (ms, arrondie à la minute par l'app) : les morceaux commencés jusqu'à la fin de cette minute.
    jusqua = min(int(r.params.get("date") or time.time() * 1000) // 1000 + 59, int(time.time()))
    taille = min(int(r.params.get("size") or 5), 50)
    return json_(200, [{"timestamp": iso(d), "title": {"artist": a, "title": t}} for a, t, d, _ in joues(s, taille, jusqua)])


@commun.flux("/ws/metas", hote="www.radiofg.com")
def metas(r, h):
    """SSE : un événement par morceau du flux, au début de chacun (le premier tout de suite)."""
    s = trouver(lambda s: s.get("fg_idmds") == r.params.get("id"))
    if s is None:
        h.send_error(404)
        return
    h.send_response(200)
    h.send_header("Content-Type", "text/event-stream")
    h.send_header("Cache-Control", "no-cache")
    h.send_header("Connection", "close")
    h.end_headers()
    try:
        while True:
            a, t, d, f = morceau_a(s, int(time.time()))
            o = {"mdsId": s["fg_idmds"], "type": "song", "artist": a, "title": t, "durationInSeconds": f - int(time.time())}
            h.wfile.write(("data: %s\n\n" % json.dumps(o, ensure_ascii=False)).encode("utf-8"))
            h.wfile.flush()
            time.sleep(max(f - time.time(), 0) + 0.5)
    except (BrokenPipeError, ConnectionResetError, OSError):
        pass


# --- NRJ Audio : playlist get_plist (update_tm, itms) ---

@route("/wr_api/live/fr", hote="players.nrjaudio.fm")
def plist(r):
    s = trouver(lambda s: re.fullmatch(r"nrjg-(nrj|cherie|nostalgie|rire)-0*%s" % re.escape(r.params.get("id_wr", "x")), s["id"]))
    if r.params.get("act") != "get_plist" or s is None:
        return introuvable()
    # Les champs d'un morceau que lit coeur.NrjAudio (hors `type`) ne sont pas nommés dans l'app :
    # seul ce qu'elle nomme est servi.
    return json_(200, {"update_tm": int(time.time()), "itms": [{"type": "SONG"} for _ in joues(s, 5)]})


for _hote in M6:
    route_prefixe("/ws/live/", _hote)(last_tracks)
for _hote in LAGARDERE:
    route_prefixe("/cache/titrage/", _hote)(titrage)
for _hote in NRJ:
    route("/onair.json", hote=_hote)(onair)
