"""Replacement of the app's own site (stubs/): the podcasts.

emissions.php (catalogue, ETag), the shows' RSS feeds /flux/<id>.xml and their episodes' audio
/episodes/<id>/<n>.wav under the public name of stubs/donnees/emissions.json (the app only takes
public https addresses for them), mises-a-jour.php (the site's copy of each feed, episodes sorted
by the show's rules), episode.php (an episode's analysis: the ad breaks devices declared),
declarations.php, instant.php (the show of an episode key), recherche-emissions.php,
signaler-episode.php and proposer-emission.php (proposals kept in memory). Episodes are computed
from the clock (one every `tous_les_h` hours since `depuis`); each is a generated PCM WAV. The
keys `""` of the search results are the emptied keys RechercheEmissionsSite reads.
Not the real site: a stand-in for this machine.
"""
import hashlib
import math
import struct
import time
from email.utils import formatdate
from xml.sax.saxutils import escape

import commun
from commun import VERROU, Reponse, avec_etag, erreur, iso, json_, normaliser, route, route_prefixe

TAUX = 8000
DECLARATIONS = {}   # clé d'épisode -> [{"type", "debut_s", "fin_s", "appareils": {ids}}]
PROPOSES = {}       # flux proposé -> appareil
SIGNALES = {}       # émission -> nombre de signalements


def hote():
    return commun.donnees("emissions.json")["hote"]


def emissions():
    return commun.donnees("emissions.json")["emissions"]


def emission(id_):
    return next((e for e in emissions() if e["id"] == id_), None)


def cle(e, n):
    return hashlib.sha256(("%s/%d" % (e["id"], n)).encode()).hexdigest()[:16]


def episodes(e, combien=40):
    """Les derniers épisodes parus (numéro, début de parution, clé), du plus récent au plus ancien."""
    pas = e["tous_les_h"] * 3600
    dernier = (int(time.time()) - e["depuis"]) // pas
    return [(n, e["depuis"] + n * pas, cle(e, n)) for n in range(dernier, max(-1, dernier - combien), -1)]


def son(e, n):
    return "https://%s/episodes/%s/%d.wav" % (hote(), e["id"], n)


def wav(e, n):
    f = 200 + (n * 37) % 400
    # A whole number of periods a second: one second, repeated.
    pcm = b"".join(struct.pack("<h", int(4000 * math.sin(2 * math.pi * f * i / TAUX))) for i in range(TAUX)) * e["duree_s"]
    return b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack(
        "<IHHIIHH", 16, 1, 1, TAUX, TAUX * 2, 2, 16) + b"data" + struct.pack("<I", len(pcm)) + pcm


@route("/api/v1/emissions.php")
def catalogue(r):
    return avec_etag(r, {"format": 1, "maj": iso(max(p for e in emissions() for _, p, _ in episodes(e, 1))),
                         "emissions": [{"id": e["id"], "nom": e["nom"], "station": e.get("station"), "genre": e["genre"],
                                        "genres": [e["genre"]], "auteur": e["auteur"], "langue": e["langue"], "rang": i + 1,
                                        "flux": "https://%s/flux/%s.xml" % (hote(), e["id"]), "regles": e["regles"]}
                                       for i, e in enumerate(emissions())]})


def rss(e):
    items = "".join(
        "<item><title>%s n°%d</title><guid isPermaLink=\"false\">%s</guid><pubDate>%s</pubDate>"
        "<enclosure url=\"%s\" type=\"audio/wav\" length=\"%d\"/><itunes:duration>%d</itunes:duration></item>"
        % (escape(e["nom"]), n + 1, k, formatdate(p, usegmt=True), son(e, n), 44 + TAUX * 2 * e["duree_s"], e["duree_s"])
        for n, p, k in episodes(e))
    return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd">'
            "<channel><title>%s</title><link>https://%s/</link><description>%s</description><language>%s</language>"
            "<itunes:author>%s</itunes:author>%s</channel></rss>"
            % (escape(e["nom"]), hote(), escape(e["genre"]), e["langue"], escape(e["auteur"]), items)).encode("utf-8")


def public(prefixe):
    """Les chemins servis sous le nom public des podcasts (relu au chargement du module)."""
    return route_prefixe(prefixe, hote=commun.donnees("emissions.json")["hote"])


@public("/flux/")
def flux(r):
    e = emission(r.chemin[len("/flux/"):].removesuffix(".xml"))
    if e is None:
        return erreur(404, "emission_inconnue", "Émission inconnue.")
    return Reponse(200, rss(e), "application/rss+xml; charset=utf-8")


@public("/episodes/")
def audio(r):
    parties = r.chemin[len("/episodes/"):].removesuffix(".wav").split("/")
    e = emission(parties[0]) if len(parties) == 2 else None
    if e is None or not parties[1].isdigit() or int(parties[1]) not in [n for n, _, _ in episodes(e)]:
        return erreur(404, "episode_inconnu", "Épisode inconnu.")
    return Reponse(200, wav(e, int(parties[1])), "audio/wav")


def verdict(e, duree):
    regles = e.get("regles", {})
    if duree < regles.get("duree_min_s", 0) or ("duree_max_s" in regles and duree > regles["duree_max_s"]):
        return "duree"
    return None


@route("/api/v1/mises-a-jour.php")
def mises_a_jour(r):
    ids = [i for i in r.params.get("emissions", "").split(",") if emission(i)]
    combien = min(max(int(r.params.get("episodes") or 3), 1), 100)
    items = []
    for i in ids:
        e = emission(i)
        liste = []
        for n, p, k in episodes(e, combien):
            raison = verdict(e, e["duree_s"])
            if raison and r.params.get("ecartes") != "1":
                continue
            ep = {"cle": k, "son": son(e, n), "titre": "%s n°%d" % (e["nom"], n + 1), "date": iso(p), "duree_s": e["duree_s"],
                  "type": "full", "octets": 44 + TAUX * 2 * e["duree_s"], **({"verdict": "ecarte", "raison": raison} if raison else {})}
            if r.params.get("analyses") == "1" and k in DECLARATIONS:
                ep["analyse"] = analyse(e, k)
            liste.append(ep)
        items.append({"emission": i, "episodes": liste})
    return json_(200, {"format": 1, "emissions": {"items": [{"id": i, "verification": {"etat": "ok"}} for i in ids]},
                       "episodes": {"items": items}})


def episode_de(k):
    for e in emissions():
        for n, p, c in episodes(e, 1000):
            if c == k:
                return e, n
    return None, None


def analyse(e, k):
    """L'analyse d'un épisode : les pauses que les appareils ont déclarées (pub), confirmées à deux."""
    with VERROU:
        pubs = [{"debut_s": d["debut_s"], "fin_s": d["fin_s"], "source": "declarations"}
                for d in DECLARATIONS.get(k, []) if d["type"] == "pub"]
    return {"format": 1, "analyse": {"etat": "ok", "version": 1.0}, "duree_s": e["duree_s"], "pubs": pubs}


@route("/api/v1/episode.php")
def episode(r):
    e, _ = episode_de(r.params.get("id", ""))
    if e is None:
        return erreur(404, "episode_inconnu", "Épisode inconnu.")
    return json_(200, analyse(e, r.params["id"]))


@route("/api/v1/episode.php", "POST")
def analyser_episode(r):
    o = r.json() or {}
    e, _ = episode_de(str(o.get("id", "")))
    if e is None or o.get("action") != "analyser":
        return erreur(404, "episode_inconnu", "Épisode inconnu.")
    return json_(200, analyse(e, o["id"]))


@route("/api/v1/declarations.php")
def declarations(r):
    e, _ = episode_de(r.params.get("id", ""))
    if e is None:
        return erreur(404, "episode_inconnu", "Épisode inconnu.")
    with VERROU:
        liste = [dict(d, appareils=len(d["appareils"]), confirmee=len(d["appareils"]) >= 2) for d in DECLARATIONS.get(r.params["id"], [])]
    return json_(200, {"format": 1, "copies": [{"duree_s": e["duree_s"], "taille": 44 + TAUX * 2 * e["duree_s"], "declarations": liste}]})


@route("/api/v1/declarations.php", "POST")
def declarer(r):
    a, o = commun.appareil(r), r.json() or {}
    if a is None:
        return erreur(401, "jeton_invalide", "Appareil inconnu.")
    k = str(o.get("id") or o.get("episode") or "")
    e, _ = episode_de(k)
    if e is None or o.get("type") not in ("pub", "pas_pub") or not isinstance(o.get("debut_s"), (int, float)) \
            or not isinstance(o.get("fin_s"), (int, float)) or not 0 <= o["debut_s"] < o["fin_s"] <= e["duree_s"]:
        return erreur(400, "schema", "Déclaration illisible.")
    with VERROU:
        liste = DECLARATIONS.setdefault(k, [])
        d = next((d for d in liste if d["type"] == o["type"] and abs(d["debut_s"] - o["debut_s"]) < 2 and abs(d["fin_s"] - o["fin_s"]) < 2), None)
        if d is None:
            d = {"type": o["type"], "debut_s": o["debut_s"], "fin_s": o["fin_s"], "appareils": set()}
            liste.append(d)
        d["appareils"].add(a["id"])
        return json_(200, {"appareils": len(d["appareils"])})


@route("/api/v1/instant.php")
def instant(r):
    e, _ = episode_de(r.params.get("e", ""))
    if e is None:
        return erreur(404, "episode_inconnu", "Épisode inconnu.")
    return json_(200, {"emission": e["nom"], "id": e["id"]})


@route("/api/v1/recherche-emissions.php")
def recherche(r):
    mots = normaliser(r.params.get("q", "")).split()
    trouvees = [e for e in emissions() if mots and all(w in normaliser(e["nom"] + " " + e["auteur"] + " " + e["genre"]) for w in mots)]
    # The two emptied keys are read as the title and as the catalogue id: one value each can't tell
    # them apart, so the show's name stands for both.
    return json_(200, {"resultats": [{"": e["nom"], "source": "catalogue", "auteur": e["auteur"], "dans_catalogue": True,
                                      "flux": "https://%s/flux/%s.xml" % (hote(), e["id"]),
                                      "derniere": iso(episodes(e, 1)[0][1])} for e in trouvees],
                       "sources": {"catalogue": len(trouvees)}})


@route("/api/v1/signaler-episode.php", "POST")
def signaler_episode(r):
    o = r.json() or {}
    if emission(str(o.get("emission", ""))) is None:
        return json_(200, {"accepte": False, "raison": "emission_inconnue"})
    with VERROU:
        SIGNALES[o["emission"]] = SIGNALES.get(o["emission"], 0) + 1
    return json_(200, {"accepte": True, "relu_dans_s": 600})


@route("/api/v1/proposer-emission.php", "POST")
def proposer(r):
    a, o = commun.appareil(r), r.json() or {}
    flux = o.get("flux")
    if not isinstance(flux, str) or not flux.startswith(("https://", "http://")):
        return erreur(400, "flux", "Adresse de flux illisible.")
    connus = {"https://%s/flux/%s.xml" % (hote(), e["id"]) for e in emissions()}
    with VERROU:
        if flux in connus or flux in PROPOSES:
            return erreur(409, "deja_connue", "Cette émission est déjà connue.")
        PROPOSES[flux] = a["id"] if a else None
    return json_(201, {"enregistre": True})
