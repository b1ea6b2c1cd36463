"""Replacement of the app's own site (stubs/): the radio endpoints and the radio streams.

catalogue.php (ETag), catalogue-changements.php, ecouter.php, the endless PCM WAV streams
/flux/<id> (ICY title blocks on `Icy-MetaData: 1`: "artist - title", or the song's code),
titres.php (GET and POST), en-cours.php, diffuses.php and recherche-titres.php. The stations and
what each stream plays come from stubs/donnees/stations.json: a station plays its `titres`
([artist, title, seconds, code if its stream sends one]) in a loop on the wall clock, so every
answer is what that stream plays or has played since the start. Not the real site: a stand-in
for this machine.
"""
import math
import os
import struct
import time
import zlib

import commun
from commun import DEMARRAGE, VERROU, avec_etag, erreur, iso, json_, route

TAUX = 8000            # échantillons par seconde, mono, 16 bits
METAINT = 8000         # octets audio entre deux blocs ICY
REMONTES = {}          # station -> titres envoyés par les appareils (POST titres.php)
INTERNES = ("titres", "ajoutee_il_y_a_j", "disparue_il_y_a_j", "grille")


def stations(toutes=False):
    s = commun.donnees("stations.json")["stations"]
    return s if toutes else [x for x in s if "disparue_il_y_a_j" not in x]


def station(id_):
    return next((s for s in stations() if s["id"] == id_), None)


def morceau_a(s, t):
    """(artiste, titre, début, fin) joué par la station [s] à l'instant [t] (epoch s)."""
    cycle = sum(m[2] for m in s["titres"])
    debut = t - t % cycle
    for artiste, titre, duree, *_ in s["titres"]:
        if debut + duree > t:
            return artiste, titre, debut, debut + duree
        debut += duree


def diffuses(s, de, a):
    """Les morceaux joués par le flux de [s] entre [de] et [a], du plus ancien au plus récent."""
    t, sortie = max(de, DEMARRAGE), []
    while t <= a and len(sortie) < 5000:
        m = morceau_a(s, t)
        sortie.append(m)
        t = m[3]
    return sortie


def muette(id_):
    return any(x["station"] == id_ and x.get("motif") == "muette" for x in commun.SIGNALEMENTS)


@route("/api/v1/catalogue.php")
def catalogue(r):
    d = commun.donnees("stations.json")
    liste = []
    for s in stations():
        e = {k: v for k, v in s.items() if k not in INTERNES}
        e["flux"] = "%s/flux/%s" % (r.base, s["id"])
        e["signalee_muette"] = muette(s["id"])
        liste.append(e)
    return avec_etag(r, {"api": 1, "genere_le": iso(int(os.path.getmtime(os.path.join(commun.DONNEES, "stations.json")))), "groupes": d["groupes"], "stations": liste})


@route("/api/v1/catalogue-changements.php")
def changements(r):
    maintenant = int(time.time())
    depuis = int(r.params.get("depuis") or 0)
    jour = maintenant - maintenant % 86400

    def entree(s, cle):
        return {"id": s["id"], "nom": s["nom"], "groupe": s.get("groupe", ""), "le": jour - s[cle] * 86400}
    ajoutees = [entree(s, "ajoutee_il_y_a_j") for s in stations(True) if "ajoutee_il_y_a_j" in s]
    disparues = [entree(s, "disparue_il_y_a_j") for s in stations(True) if "disparue_il_y_a_j" in s]
    return avec_etag(r, {"api": 1, "depuis": depuis, "jusqua": maintenant,
                         "ajoutees": [e for e in ajoutees if e["le"] >= depuis],
                         "disparues": [e for e in disparues if e["le"] >= depuis], "revenues": []})


@route("/ecouter.php")
def ecouter(r):
    s = station(r.params.get("id", ""))
    if s is None:
        return erreur(404, "station_inconnue", "Station inconnue.")
    return json_(200, {"url": "%s/flux/%s" % (r.base, s["id"]), **({"referer": s["referer"]} if "referer" in s else {})})


def titre_affiche(m):
    return {"artiste": m[0], "titre": m[1], "debut": iso(m[2])}


@route("/api/v1/titres.php")
@route("/titres.php")
def titres(r):
    s = station(r.params.get("id", ""))
    if s is None:
        return erreur(404, "station_inconnue", "Station inconnue.")
    maintenant = int(time.time())
    joues = diffuses(s, DEMARRAGE, maintenant)
    with VERROU:
        recus = [(t.get("artiste", ""), t["titre"], t["debut"], t.get("fin")) for t in REMONTES.get(s["id"], [])]
    historique = sorted(set(joues[:-1] + recus), key=lambda m: -m[2])[:200]
    return json_(200, {"station": s["id"], "signalee_muette": muette(s["id"]), "en_cours": titre_affiche(joues[-1]),
                       "historique": [titre_affiche(m) for m in historique], "origine": "flux", "lecture": "titres"})


@route("/api/v1/titres.php", "POST")
def remontee(r):
    if commun.appareil(r) is None:
        return erreur(401, "jeton_invalide", "Appareil inconnu.")
    o = r.json()
    if o is None or o.get("v") != 1 or not isinstance(o.get("titres"), list):
        return erreur(400, "schema", "Corps de remontée illisible.")
    if station(str(o.get("station"))) is None:
        return erreur(404, "station_inconnue", "Station inconnue.")
    valides = [t for t in o["titres"] if isinstance(t, dict) and isinstance(t.get("titre"), str)
               and t["titre"].strip() and isinstance(t.get("debut"), int)]
    with VERROU:
        REMONTES.setdefault(o["station"], []).extend(valides)
    return json_(200, {"recus": len(valides), "ecartes": len(o["titres"]) - len(valides)})


def ids(r):
    return [i for i in r.params.get("ids", "").split(",") if station(i)]


@route("/api/v1/en-cours.php")
def en_cours(r):
    maintenant = int(time.time())
    sortie = {}
    for i in ids(r):
        a, t, debut, fin = morceau_a(station(i), maintenant)
        sortie[i] = {"artiste": a, "titre": t, "depuis": debut, "fin": fin, "methode": "flux"}
    return json_(200, {"en_cours": sortie})


@route("/api/v1/diffuses.php")
def diffuses_php(r):
    depuis = int(r.params.get("depuis") or 0)
    comptes = {}
    for i in ids(r):
        for a, t, debut, _ in diffuses(station(i), depuis, int(time.time())):
            c = comptes.setdefault((i, a, t), {"artiste": a, "titre": t, "station": i, "fois": 0})
            c["fois"] += 1
            c["dernier"] = debut
    return json_(200, {"titres": sorted(comptes.values(), key=lambda c: (-c["fois"], -c["dernier"]))})


@route("/api/v1/recherche-titres.php")
def recherche_titres(r):
    mots = commun.normaliser(r.params.get("q", "")).split()
    sortie = []
    for s in stations():
        trouves = [m for m in diffuses(s, DEMARRAGE, int(time.time()))
                   if mots and all(w in commun.normaliser(m[0] + " " + m[1]) for w in mots)]
        if trouves:
            a, t, debut, _ = trouves[-1]
            sortie.append({"id": s["id"], "artiste": a, "titre": t, "debut": iso(debut)})
    return json_(200, {"stations": sortie})


# --- les flux : WAV PCM sans fin, un son par morceau, titres ICY ---

SONS = {}


def son(artiste, titre, k):
    """La seconde [k] du morceau en PCM 16 bits : une note de sa mélodie de huit secondes, qui
    revient en boucle (220 à 880 Hz), pour que toute fenêtre de dix secondes se retrouve dans les
    empreintes apprises ailleurs dans le morceau."""
    f = 220 + zlib.crc32((artiste + titre + str(k % 8)).encode()) % 661
    if f not in SONS:
        SONS[f] = b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * f * i / TAUX))) for i in range(TAUX))
    return SONS[f]


@commun.flux("/flux/")
def flux(r, h):
    s = station(r.chemin[len("/flux/"):])
    if s is None:
        h.send_error(404)
        return
    icy = r.entetes.get("Icy-MetaData") == "1"
    h.send_response(200)
    h.send_header("Content-Type", "audio/wav")
    h.send_header("Cache-Control", "no-cache")
    h.send_header("Connection", "close")
    h.send_header("icy-name", s["nom"])
    if icy:
        h.send_header("icy-metaint", str(METAINT))
    h.end_headers()
    entete = b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt " + struct.pack(
        "<IHHIIHH", 16, 1, 1, TAUX, TAUX * 2, 2, 16) + b"data" + struct.pack("<I", 0xFFFFFFFF)
    debut, envoye, avant_meta, dernier, n = time.time(), 0, METAINT, None, 0
    a_envoyer = entete
    try:
        while True:
            # Deux secondes d'avance au plus : le flux suit l'horloge, comme en direct.
            attente = envoye / (TAUX * 2) - (time.time() - debut) - 2
            if attente > 0:
                time.sleep(attente)
            # La seconde que le flux joue, comptée sur le flux lui-même : la mélodie ne saute pas.
            t = int(debut) + n
            m, n = morceau_a(s, t), n + 1
            a_envoyer += son(m[0], m[1], t - m[2])
            while a_envoyer:
                morceau = a_envoyer[:avant_meta] if icy else a_envoyer
                h.wfile.write(morceau)
                envoye += len(morceau)
                a_envoyer = a_envoyer[len(morceau):]
                avant_meta -= len(morceau)
                if icy and avant_meta == 0:
                    # Le code du morceau quand la station en envoie un (NRJ), sinon « artiste - titre ».
                    code = next((x[3] for x in s["titres"] if x[:2] == [m[0], m[1]] and len(x) > 3), None)
                    texte = "StreamTitle='%s';" % (code or "%s - %s" % (m[0], m[1]))
                    bloc = texte.encode("utf-8") if texte != dernier else b""
                    bloc += b"\0" * (-len(bloc) % 16)
                    h.wfile.write(bytes([len(bloc) // 16]) + bloc)
                    dernier, avant_meta = texte, METAINT
    except (BrokenPipeError, ConnectionResetError, OSError):
        pass
