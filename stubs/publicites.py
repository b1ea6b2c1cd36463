"""Replacement of the app's own site (stubs/): the ads devices report on the stations.

publicites.php: GET ?station=&depuis= lists a station's known ads (fingerprints) changed since
the cursor, with the ids taken off (ETag); POST reports an ad (fingerprints of the break): 201 a
new ad, 200 an ad it already matches, 409 when it matches a song of the recognition base
(reconnaissance.py); POST ?action=contester contests one, which is taken off once contests
reach its reports. The app's bodies and list entries carry the id under the emptied key `""`
it reads and writes, so the same key is used here. State in the server's memory.
Not the real site: a stand-in for this machine.
"""
import time

import radios
import reconnaissance
from commun import VERROU, avec_etag, erreur, json_, route

PUBS = {}   # id -> {"id", "station", "duree", "empreintes" (Base64), "liste", "signalements", "contestes", "maj", "retiree"}


def correspondance(requete, station=None):
    """(pub, delta) de la pub connue (de [station] si donnée) que la requête retrouve, ou None."""
    with VERROU:
        index = {}
        for p in PUBS.values():
            if not p["retiree"] and station in (None, p["station"]):
                for h, d in p["liste"]:
                    index.setdefault(h, []).append((p["id"], d))
        scores = reconnaissance.scorer(requete, lambda h: index.get(h, []))
    if not scores:
        return None
    ident, (score, moins_delta) = max(scores.items(), key=lambda x: x[1][0])
    return (PUBS[ident], -moins_delta) if score >= reconnaissance.SEUIL else None


@route("/api/v1/publicites.php")
def liste(r):
    if radios.station(r.params.get("station", "")) is None:
        return erreur(404, "station_inconnue", "Station inconnue.")
    try:
        depuis = int(r.params.get("depuis") or 0)
    except ValueError:
        return erreur(400, "depuis", "Curseur illisible.")
    with VERROU:
        de_la_station = [p for p in PUBS.values() if p["station"] == r.params["station"] and p["maj"] > depuis]
        jusqua = max([p["maj"] for p in PUBS.values()] + [depuis])
    return avec_etag(r, {"station": r.params["station"], "jusqua": jusqua,
                         "publicites": [{"": p["id"], "duree": p["duree"], "empreintes": p["empreintes"]}
                                        for p in de_la_station if not p["retiree"]],
                         "retirees": [p["id"] for p in de_la_station if p["retiree"]]})


@route("/api/v1/publicites.php", "POST")
def poster(r):
    a, refus = reconnaissance.appareil_avec(r, ("titres", "reconnaitre"))
    if refus:
        return refus
    o = r.json()
    if o is None:
        return erreur(400, "schema", "Corps illisible.")
    if r.params.get("action") == "contester":
        with VERROU:
            p = PUBS.get(o.get("publicite"))
            if p is None:
                return erreur(404, "publicite_inconnue", "Publicité inconnue.")
            p["contestes"].add(a["id"])
            if len(p["contestes"]) >= len(p["signalements"]) and not p["retiree"]:
                p["retiree"], p["maj"] = True, int(time.time())
            return json_(200, {"retiree": p["retiree"], "contestations": len(p["contestes"])})
    if radios.station(str(o.get("station", ""))) is None:
        return erreur(404, "station_inconnue", "Station inconnue.")
    e = reconnaissance.decoder(o.get("empreintes"))
    if e is None or o.get("algo") != 1:
        return erreur(400, "schema", "Empreintes illisibles.")
    if len(e) < 20:
        return erreur(400, "trop_court", "Pas assez d'empreintes.")
    if reconnaissance.correspondance(e):
        return erreur(409, "morceau_connu", "Cet extrait est un morceau connu de la base.")
    deja = correspondance(e, o["station"])
    with VERROU:
        if deja:
            p = deja[0]
            p["signalements"].add(a["id"])
            return json_(200, {"publicite": p["id"], "raison": "deja_connue", "signalements": len(p["signalements"])})
        ident = len(PUBS) + 1
        PUBS[ident] = {"id": ident, "station": o["station"], "duree": max(3, min(int(o.get("duree") or 10), 30)),
                       "empreintes": o["empreintes"], "liste": e[:2000], "signalements": {a["id"]},
                       "contestes": set(), "maj": int(time.time()), "retiree": False}
    return json_(201, {"publicite": ident, "validee": False, "signalements": 1})
