"""Replacement of the app's own site (stubs/): the community pages and the charts.

mur.php, diffusions.php, titres-connus.php, sur-nos-radios.php, classement.php, playlist.php,
trouver-radio.php, morceaux.php (POST) and morceaux-a-enrichir.php. Every answer is computed from
what the replacement's streams have played since it started (stubs/radios.py) and the titles
devices uploaded, so the walls and charts only hold songs that were really on air here; the
MusicBrainz details come from what devices sent to morceaux.php. Not the real site: a stand-in
for this machine.
"""
import time
from datetime import date, datetime, timedelta
from zoneinfo import ZoneInfo

import commun
import radios
from commun import DEMARRAGE, VERROU, erreur, iso, json_, normaliser, route

PARIS = ZoneInfo("Europe/Paris")
PERIODES = {"jour": 1, "24h": 1, "7j": 7, "30j": 30}
ENRICHIS = {}   # clé du titre -> corps reçu par morceaux.php (MusicBrainz ou « introuvable »)


def cle(artiste, titre):
    return normaliser(artiste) + "|" + normaliser(titre)


def passages(de, a, ids=None):
    """Les passages (station, artiste, titre, début, méthode) de [de] à [a] : ce que les flux
    ont joué, et les titres remontés par les appareils."""
    sortie = []
    for s in radios.stations():
        if ids is not None and s["id"] not in ids:
            continue
        sortie += [(s["id"], m[0], m[1], m[2], "flux") for m in radios.diffuses(s, de, a)]
        with VERROU:
            recus = list(radios.REMONTES.get(s["id"], []))
        sortie += [(s["id"], t.get("artiste", ""), t["titre"], t["debut"], "remontee") for t in recus if de <= t["debut"] <= a]
    return sortie


def choix_stations(r):
    """Les stations retenues par les filtres `groupe` et `station` de la requête."""
    ids = {s["id"] for s in radios.stations()}
    if r.params.get("station"):
        ids &= {r.params["station"]}
    if r.params.get("groupe"):
        ids &= {s["id"] for s in radios.stations() if s.get("groupe") == r.params["groupe"]}
    return ids


def fiches_stations(ids):
    return {s["id"]: {"nom": s["nom"], "groupe": s.get("groupe", "")} for s in radios.stations() if s["id"] in ids}


def regrouper(liste):
    """Par titre : artiste, titre, passages par station, premier et dernier début."""
    titres = {}
    for station, artiste, titre, debut, methode in liste:
        t = titres.setdefault(cle(artiste, titre), {"artiste": artiste, "titre": titre, "stations": {}, "debuts": []})
        t["stations"][station] = t["stations"].get(station, 0) + 1
        t["debuts"].append((debut, station, methode))
    return titres


def mb(k):
    e = ENRICHIS.get(k) or {}
    return {x: e[x] for x in ("mbid_recording", "mbid_release_group", "annee") if x in e}


def case(k, t, demande=None):
    """Une case du mur : le titre, sa station la plus jouée, ses passages."""
    station = max(t["stations"], key=lambda s: t["stations"][s])
    c = {"cle": k, "cle_aime": k, "artiste": t["artiste"], "titre": t["titre"], "station": station,
         "fois": sum(t["stations"].values()), "dernier": iso(max(d for d, _, _ in t["debuts"])), **mb(k)}
    if "annee" in c and not 1900 <= c["annee"] <= 2100:
        del c["annee"]
    if demande is not None:
        c["demande"] = demande
    return c


@route("/api/v1/mur.php")
def mur(r):
    periode = r.params.get("periode", "7j") if r.params.get("periode") in ("jour", "7j", "30j") else "7j"
    maintenant = int(time.time())
    depuis = maintenant - PERIODES[periode] * 86400
    ids = choix_stations(r)
    titres = regrouper(passages(depuis, maintenant, ids))
    cases = sorted((case(k, t) for k, t in titres.items()), key=lambda c: (c["fois"], c["dernier"]), reverse=True)
    page = min(max(int(r.params.get("page") or 0), 0), 999)
    par_page = 60
    morceau = cases[page * par_page:(page + 1) * par_page]
    return json_(200, {"periode": periode, "depuis": iso(max(depuis, DEMARRAGE)), "total": len(cases), "page": page,
                       "par_page": par_page, "suite": len(cases) > (page + 1) * par_page, "titres": morceau,
                       "stations": fiches_stations({c["station"] for c in morceau})})


@route("/api/v1/diffusions.php")
def diffusions(r):
    artiste, titre = r.params.get("artiste", ""), r.params.get("titre", "")
    k = cle(artiste, titre)
    maintenant = int(time.time())
    tous = regrouper(passages(maintenant - 30 * 86400, maintenant))
    t = tous.get(k)
    if t is None:
        return erreur(404, "titre_inconnu", "Ce titre n'a pas été relevé sur nos radios.")
    debuts = sorted(t["debuts"], reverse=True)
    jour0 = date.fromtimestamp(maintenant) - timedelta(days=30)
    jours = [0] * 31
    for d, _, _ in debuts:
        i = (date.fromtimestamp(d) - jour0).days
        if 0 <= i < 31:
            jours[i] += 1
    stations = [{"station": s, "nombre": n, "derniere": iso(max(d for d, x, _ in debuts if x == s)), **fiches_stations({s})[s]}
                for s, n in sorted(t["stations"].items(), key=lambda x: -x[1])]
    meme = [case(k2, t2) for k2, t2 in tous.items() if k2 != k and normaliser(t2["artiste"]) == normaliser(t["artiste"])]
    m = mb(k)
    return json_(200, {"cle": k, "cle_aime": k, "artiste": t["artiste"], "titre": t["titre"],
                       "requete_musicbrainz": 'artist:"%s" AND recording:"%s"' % (t["artiste"], t["titre"]),
                       **({"musicbrainz": m} if m else {}),
                       "diffusions": {"nombre": len(debuts), "premiere": iso(debuts[-1][0]), "derniere": iso(debuts[0][0]),
                                      "frise": {"depuis": jour0.isoformat(), "jours": jours}, "stations": stations,
                                      "recentes": [{"station": s, "debut": iso(d), "methode": "reconnaissance" if me == "remontee" else me}
                                                   for d, s, me in debuts[:50]]},
                       "meme_artiste": meme, "stations": fiches_stations(set(t["stations"]) | {c["station"] for c in meme})})


def connus(r, avec_demande):
    """Pour chaque titre demandé (un par ligne), les titres joués sur 30 jours qui portent ce nom."""
    demandes = [d for d in r.params.get("titres", "").split("\n") if d.strip()][:300]
    maintenant = int(time.time())
    tous = regrouper(passages(maintenant - 30 * 86400, maintenant))
    cases = []
    for d in demandes:
        for k, t in tous.items():
            if normaliser(t["titre"]) == normaliser(d.strip()):
                if avec_demande:
                    cases.append(case(k, t, d))
                else:
                    # Une case par station où le titre passe.
                    cases += [dict(case(k, t), station=s, fois=n) for s, n in t["stations"].items()]
    return json_(200, {"titres": cases, "stations": fiches_stations({c["station"] for c in cases})})


@route("/api/v1/titres-connus.php")
def titres_connus(r):
    return connus(r, True)


@route("/api/v1/sur-nos-radios.php")
def sur_nos_radios(r):
    return connus(r, False)


@route("/api/v1/classement.php")
def classement(r):
    periode = r.params.get("periode") if r.params.get("periode") in ("24h", "7j", "30j") else "7j"
    maintenant = int(time.time())
    depuis = maintenant - PERIODES[periode] * 86400
    ids = choix_stations(r)
    if r.params.get("musicales") == "1":
        ids &= {s["id"] for s in radios.stations() if s.get("type") in ("radio", "webradio")}
    liste = passages(depuis, maintenant, ids)
    titres = regrouper(liste)
    cartes = []
    for k, t in titres.items():
        cartes.append({"cle": k, "cle_aime": k, "artiste": t["artiste"], "titre": t["titre"],
                       "diffusions": sum(t["stations"].values()), "stations_distinctes": len(t["stations"]),
                       "stations_principales": [{"station": s, "diffusions": n} for s, n in sorted(t["stations"].items(), key=lambda x: -x[1])[:3]],
                       "station": max(t["stations"], key=lambda s: t["stations"][s]),
                       "recentes": sum(1 for d, _, _ in t["debuts"] if d >= maintenant - 3600),
                       # The replacement has no history before its start: every song is new to the period.
                       "premiere_dans_periode": True, "evolution": {"sens": "nouveau"}})
    cartes.sort(key=lambda c: (-c["diffusions"], -c["stations_distinctes"], c["titre"]))
    for i, c in enumerate(cartes):
        c["rang"] = i + 1
    partiel = DEMARRAGE > depuis
    return json_(200, {"periode": periode, "calcule_le": iso(maintenant),
                       "couverture": {"partiel": partiel, "raisons": ["historique"] if partiel else [],
                                      "stations": len({p[0] for p in liste}), "stations_filtre": len(ids),
                                      "diffusions": len(liste), "titres": len(titres), "releves_depuis": iso(DEMARRAGE),
                                      "periode_precedente": False, "nouveautes_pretes": not partiel},
                       "top": cartes[:100], "nouveautes": [] if partiel else cartes[:20],
                       "stations": fiches_stations({c["station"] for c in cartes[:100]})})


@route("/api/v1/playlist.php")
def playlist(r):
    s = radios.station(r.params.get("id", ""))
    if s is None:
        return erreur(404, "station_inconnue", "Station inconnue.")
    try:
        jour = date.fromisoformat(r.params.get("jour", ""))
    except ValueError:
        return erreur(400, "jour", "Jour illisible (AAAA-MM-JJ).")
    debut = int(datetime.combine(jour, datetime.min.time(), PARIS).timestamp())
    fin = int(datetime.combine(jour + timedelta(days=1), datetime.min.time(), PARIS).timestamp())
    maintenant = int(time.time())
    liste = sorted({(p[1], p[2], p[3]) for p in passages(debut, min(fin - 1, maintenant), {s["id"]})}, key=lambda x: -x[2])
    premier = datetime.fromtimestamp(DEMARRAGE, PARIS).date()
    aujourdhui = datetime.fromtimestamp(maintenant, PARIS).date()
    jours = [(aujourdhui - timedelta(days=i)) for i in range((aujourdhui - premier).days + 1)]
    voisins = {"precedent": jour - timedelta(days=1), "suivant": jour + timedelta(days=1)}
    return json_(200, {"api": 1, "station": s["id"], "jour": jour.isoformat(),
                       "titres": [{"artiste": a, "titre": t, "debut": iso(d)} for a, t, d in liste[:500]],
                       "complet": DEMARRAGE <= debut, "jours": [j.isoformat() for j in jours],
                       **{k: j.isoformat() for k, j in voisins.items() if premier <= j <= aujourdhui}})


@route("/api/v1/trouver-radio.php")
def trouver_radio(r):
    q = " ".join(r.params.get("q", "").split())[:80]
    if len(q) < 2:
        return erreur(400, "requete_courte", "Tapez au moins deux caractères.")
    mots = normaliser(q).split()
    maintenant = int(time.time())
    par_station = {}
    for station, artiste, titre, debut, _ in passages(maintenant - 30 * 86400, maintenant):
        if all(w in normaliser(artiste + " " + titre) for w in mots):
            par_station.setdefault(station, []).append((artiste, titre))
    resultats = []
    for s in radios.stations():
        trouves = par_station.get(s["id"], [])
        if trouves:
            exemples = list(dict.fromkeys(trouves))[:3]
            resultats.append({"id": s["id"], "nom": s["nom"], "groupe": s.get("groupe"), "score": len(trouves),
                              "passages": len(trouves), "pourquoi": ["a diffusé « %s »" % exemples[0][1]],
                              "exemples": [{"artiste": a, "titre": t} for a, t in exemples]})
    resultats.sort(key=lambda x: -x["score"])
    return json_(200, {"q": q, "mode": "titre", "repli": False, "analyse": {}, "periode_jours": 30, "stations": resultats})


@route("/api/v1/morceaux.php", "POST")
def morceaux(r):
    a, o = commun.appareil(r), r.json()
    if a is None or "titres" not in a["droits"]:
        return erreur(401, "jeton_invalide", "Appareil inconnu ou sans le droit titres.")
    if o is None or o.get("v") != 1 or not isinstance(o.get("titre"), str) or not o["titre"].strip():
        return erreur(400, "schema", "Morceau illisible.")
    with VERROU:
        ENRICHIS[cle(str(o.get("artiste", "")), o["titre"])] = o
    return json_(200, {"enregistre": True})


@route("/api/v1/morceaux-a-enrichir.php")
def morceaux_a_enrichir(r):
    a = commun.appareil(r)
    if a is None or "titres" not in a["droits"]:
        return erreur(401, "jeton_invalide", "Appareil inconnu ou sans le droit titres.")
    n = min(max(int(r.params.get("n") or 20), 1), 100)
    maintenant = int(time.time())
    titres = regrouper(passages(maintenant - 30 * 86400, maintenant))
    manquants = [{"artiste": t["artiste"], "titre": t["titre"]} for k, t in titres.items() if k not in ENRICHIS]
    return json_(200, {"morceaux": manquants[:n]})
