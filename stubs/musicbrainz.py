"""Replacements of musicbrainz.org (web service ws/2, JSON) and coverartarchive.org (stubs/).

ws/2 answers as coeur.Morceaux reads it: recording search (`recording?query=`: `artist:"…"` and
`recording:"…"` phrases, the words in that order in the credit or the title, joined by AND, OR and
parentheses; `score` 100),
releases of a recording (`release?recording=`), a recording (artist and work relations, ISRCs),
a work (artist relations), a release (labels, country). The songs, their album and credits come
from stubs/donnees/musicbrainz.json; every id is a UUID made from the names, so the same song
always has the same ids. coverartarchive.org serves, for each release and release group, a small
PNG of one colour drawn from its id. Not the real services: stand-ins for this machine.
"""
import re
import struct
import uuid
import zlib

import commun
from commun import erreur, json_, normaliser, route, route_prefixe

MB, CAA = "musicbrainz.org", "coverartarchive.org"
ESPACE = uuid.UUID("6d757369-6362-7261-696e-7a2d73747562")


def mbid(*noms):
    return str(uuid.uuid5(ESPACE, "|".join(noms)))


def morceaux():
    """Chaque morceau du fichier, avec ses ids : recording, release, release group, œuvre."""
    sortie = []
    for m in commun.donnees("musicbrainz.json")["morceaux"]:
        sortie.append(dict(m, recording=mbid("recording", m["artiste"], m["titre"]),
                           release=mbid("release", m["artiste"], m["album"]),
                           groupe=mbid("release-group", m["artiste"], m["album"]),
                           work=mbid("work", m["titre"])))
    return sortie


def artiste(nom):
    return {"id": mbid("artist", nom), "name": nom}


def credit(m):
    return [{"name": m["artiste"], "joinphrase": "", "artist": artiste(m["artiste"])}]


def parution(m):
    return {"id": m["release"], "title": m["album"], "status": "Official", "date": m["date"], "country": m["pays"],
            "artist-credit": credit(m),
            "release-group": {"id": m["groupe"], "title": m["album"], "primary-type": m["type"],
                              "first-release-date": m["date"]}}


def relations(roles, cible="artist"):
    return [{"type": role, "target-type": cible, cible: artiste(nom)} for role, noms in roles.items() for nom in noms]


def mots(texte):
    return " %s " % " ".join(re.findall(r"[a-z0-9]+", normaliser(texte)))


def satisfait(requete, m):
    """Vrai si le morceau [m] répond à la requête : chaque `champ:"phrase"` (ou `champ:mot`) a ses
    mots à la suite dans l'artiste (artist) ou le titre (recording) ; AND avant OR, parenthèses."""
    jetons = re.findall(r'(\(|\)|\bAND\b|\bOR\b)|(\w+):(?:"([^"]*)"|([^\s()]+))', requete)
    champs = {"artist": mots(m["artiste"]), "recording": mots(m["titre"])}
    i = 0

    def terme():
        nonlocal i
        brut, i = jetons[i], i + 1
        if brut[0] == "(":
            v = ou()
            i += 1
            return v
        return mots(brut[2] or brut[3]) in champs.get(brut[1], "")

    def et():
        nonlocal i
        v = terme()
        while i < len(jetons) and jetons[i][0] == "AND":
            i += 1
            v = terme() and v
        return v

    def ou():
        nonlocal i
        v = et()
        while i < len(jetons) and jetons[i][0] == "OR":
            i += 1
            v = et() or v
        return v
    return bool(jetons) and ou()


@route("/ws/2/recording", hote=MB)
def recherche(r):
    """Recherche : les morceaux qui répondent à la requête (score 100)."""
    trouves = [{"id": m["recording"], "score": 100, "title": m["titre"], "length": m["duree"] * 1000,
                "artist-credit": credit(m), "isrcs": [m["isrc"]], "releases": [parution(m)]}
               for m in morceaux() if satisfait(r.params.get("query", ""), m)]
    return json_(200, {"created": commun.iso(commun.DEMARRAGE), "count": len(trouves), "offset": 0, "recordings": trouves[:25]})


@route("/ws/2/release", hote=MB)
def parutions(r):
    m = next((m for m in morceaux() if m["recording"] == r.params.get("recording")), None)
    if m is None:
        return erreur(404, "introuvable", "Not Found")
    return json_(200, {"release-count": 1, "release-offset": 0, "releases": [parution(m)]})


def fiche(r, genre, faire):
    """La fiche ws/2 d'id [genre]/<mbid> : faire(morceau) du morceau qui la porte, sinon 404."""
    ident = r.chemin[len("/ws/2/%s/" % genre):]
    m = next((m for m in morceaux() if m[genre if genre != "release-group" else "groupe"] == ident), None)
    return json_(200, faire(m)) if m else json_(404, {"error": "Not Found"})


@route_prefixe("/ws/2/recording/", hote=MB)
def enregistrement(r):
    return fiche(r, "recording", lambda m: {
        "id": m["recording"], "title": m["titre"], "length": m["duree"] * 1000, "isrcs": [m["isrc"]],
        "relations": relations(m["credits"].get("enregistrement", {}))
        + [{"type": "performance", "target-type": "work", "work": {"id": m["work"], "title": m["titre"]}}]})


@route_prefixe("/ws/2/work/", hote=MB)
def oeuvre(r):
    return fiche(r, "work", lambda m: {"id": m["work"], "title": m["titre"],
                                       "relations": relations(m["credits"].get("oeuvre", {}))})


@route_prefixe("/ws/2/release/", hote=MB)
def release(r):
    return fiche(r, "release", lambda m: dict(parution(m), **{
        "label-info": [{"catalog-number": None, "label": {"id": mbid("label", m["label"]), "name": m["label"]}}]}))


# --- coverartarchive.org : une pochette d'une couleur par release / release group ---

def png(couleur, cote=250):
    """Un PNG carré uni (RVB), fait sur place."""
    def bloc(nom, donnees):
        return struct.pack(">I", len(donnees)) + nom + donnees + struct.pack(">I", zlib.crc32(nom + donnees))
    lignes = b"".join(b"\0" + couleur * cote for _ in range(cote))
    return (b"\x89PNG\r\n\x1a\n" + bloc(b"IHDR", struct.pack(">IIBBBBB", cote, cote, 8, 2, 0, 0, 0))
            + bloc(b"IDAT", zlib.compress(lignes)) + bloc(b"IEND", b""))


def pochette(r, genre):
    m = re.fullmatch(r"/%s/([0-9a-f-]{36})(/front(?:-(\d+))?(?:\.(?:jpg|png))?)?" % genre, r.chemin)
    connus = {x["release" if genre == "release" else "groupe"] for x in morceaux()}
    if not m or m.group(1) not in connus:
        return erreur(404, "introuvable", "No cover art found.")
    if not m.group(2):
        adresse = "https://%s/%s/%s/front" % (CAA, genre, m.group(1))
        return json_(200, {"images": [{"front": True, "types": ["Front"], "image": adresse,
                                       "thumbnails": {"250": adresse + "-250", "500": adresse + "-500"}}]})
    couleur = bytes.fromhex(m.group(1)[:6])
    return commun.Reponse(200, png(couleur, min(int(m.group(3) or 250), 500)), "image/png")


route_prefixe("/release/", hote=CAA)(lambda r: pochette(r, "release"))
route_prefixe("/release-group/", hote=CAA)(lambda r: pochette(r, "release-group"))
