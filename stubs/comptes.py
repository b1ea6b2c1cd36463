"""Replacement of the app's own site (stubs/): devices, accounts, reports and sync.

enroler.php (codes from `python3 stubs/serveur.py code` or from liaison.php), enroler-compte.php,
liaison.php, liaison-apercu.php, moi.php, delier.php, signalement.php (a station's, or a podcast
show's, cover's or episode's, checked against stubs/donnees/emissions.json) and synchro.php.
Accounts come from stubs/donnees/comptes.json; devices, reports and the sync log of each account
live in the server's memory. Not the real site: a stand-in for this machine.
"""
import hashlib
import secrets
import time

import commun
import emissions
from commun import APPAREILS, VERROU, erreur, iso, json_, route

JOURNAUX = {}   # pseudo -> changements synchronisés : [(numéro, jeton de l'envoyeur, changement)]
PROBLEMES = {}  # (appareil, cible, émission, épisode) -> signalement d'un podcast ; un nouveau remplace le précédent


def compte(pseudo):
    return next((c for c in commun.donnees("comptes.json")["comptes"] if c["pseudo"] == pseudo), None)


def code_saisi(o):
    return "".join(c for c in str(o.get("code", "")).upper() if c not in " -")


def enrole(c, o):
    """Crée l'appareil [o] (nom) sur le compte [c] et rend son jeton."""
    jeton = secrets.token_urlsafe(32)
    nom = str(o.get("nom") or "Appareil")[:60]
    with VERROU:
        ident = 1 + max([a["id"] for a in APPAREILS.values()] or [0])
        APPAREILS[jeton] = {"id": ident, "nom": nom, "pseudo": c["pseudo"], "droits": c["droits"]}
    return json_(200, {"jeton": jeton, "appareil": ident, "nom": nom, "droits": c["droits"]})


@route("/api/v1/enroler.php", "POST")
def enroler(r):
    o = r.json()
    if o is None:
        return erreur(400, "schema", "Corps illisible.")
    code = code_saisi(o)
    trouve = commun.code_valide(code)
    c = trouve and compte(trouve[0])
    if not c:
        return erreur(401, "code_invalide", "Code inconnu ou expiré.")
    with VERROU:
        commun.CODES_UTILISES.add(code)
    return enrole(c, o)


@route("/api/v1/enroler-compte.php", "POST")
def enroler_compte(r):
    o = r.json() or {}
    c = compte(str(o.get("pseudo", "")))
    if c is None or c.get("mot_de_passe") != o.get("mot_de_passe"):
        return erreur(401, "identifiants", "Pseudo ou mot de passe incorrect.")
    return enrole(c, o)


@route("/api/v1/liaison.php", "POST")
def liaison(r):
    a = commun.appareil(r)
    if a is None:
        return erreur(401, "jeton_invalide", "Appareil inconnu.")
    return json_(200, {"code": commun.nouveau_code(a["pseudo"], a["nom"]), "expire_dans": 900})


@route("/api/v1/liaison-apercu.php", "POST")
def liaison_apercu(r):
    trouve = commun.code_valide(code_saisi(r.json() or {}))
    if trouve is None:
        return erreur(401, "code_invalide", "Code inconnu ou expiré.")
    pseudo, expire, depuis = trouve
    return json_(200, {"pseudo": pseudo, "depuis": depuis, "expire": iso(expire)})


@route("/api/v1/moi.php")
def moi(r):
    a = commun.appareil(r)
    if a is None:
        return erreur(401, "jeton_invalide", "Appareil inconnu.")
    return json_(200, {"appareil": a["id"], "nom": a["nom"], "droits": a["droits"],
                       "version_min_client": {"android": commun.donnees("comptes.json")["version_min_android"]},
                       "abonnement": {"relie": True, "suivi": True, "etat": "aucun"}})


@route("/api/v1/delier.php", "POST")
def delier(r):
    with VERROU:
        if APPAREILS.pop(r.jeton() or "", None) is None:
            return erreur(401, "jeton_invalide", "Appareil inconnu.")
    return json_(200, {})


@route("/api/v1/signalement.php", "POST")
def signalement(r):
    a, o = commun.appareil(r), r.json()
    if a is None:
        return erreur(401, "jeton_invalide", "Appareil inconnu.")
    if o is not None and "cible" in o:
        return probleme(a, o)
    if o is None or not isinstance(o.get("station"), str) or not isinstance(o.get("motif"), str):
        return erreur(400, "schema", "Signalement illisible.")
    with VERROU:
        commun.SIGNALEMENTS.append(dict(o, appareil=a["id"], le=int(time.time())))
    return json_(200, {"enregistre": True})


def empreinte(texte):
    return hashlib.sha256(texte.encode()).hexdigest()[:16]


def probleme(a, o):
    """Le signalement d'une émission, de son image ou d'un de ses épisodes (coeur.emissions.SignalerProbleme) :
    202, `deja` quand il remplace celui que l'appareil avait fait du même élément."""
    cible, episode = o.get("cible"), o.get("episode") or o.get("reference")
    if cible not in ("emission", "pochette", "episode") or not isinstance(o.get("motif"), str) \
            or not isinstance(o.get("id"), str) or (episode is None) != (cible != "episode"):
        return erreur(400, "schema", "Signalement illisible.")
    e = emissions.emission(o["id"])
    if e is None:
        return erreur(404, "emission_inconnue", "Émission inconnue.")
    # Un épisode paru : sa clé, ou l'empreinte (u:) de son adresse audio ou (g:) de son identifiant.
    connus = {x for n, _, k in emissions.episodes(e) for x in (k, "u:" + empreinte(emissions.son(e, n)), "g:" + empreinte(k))}
    if cible == "episode" and episode not in connus:
        return erreur(404, "episode_inconnu", "Épisode inconnu.")
    with VERROU:
        cle = (a["id"], cible, e["id"], episode)
        deja = cle in PROBLEMES
        PROBLEMES[cle] = dict(o, le=int(time.time()))
    return json_(202, {"recu": True, "deja": deja})


@route("/api/v1/synchro.php", "POST")
def synchro(r):
    """Garde les changements envoyés par chaque appareil du compte et rend ceux des autres
    appareils après le curseur du client, par pages de 200."""
    a, o = commun.appareil(r), r.json()
    if a is None:
        return erreur(401, "jeton_invalide", "Appareil inconnu.")
    if o is None or not isinstance(o.get("changements"), list) or not isinstance(o.get("curseur", 0), int):
        return erreur(400, "schema", "Corps de synchronisation illisible.")
    with VERROU:
        journal = JOURNAUX.setdefault(a["pseudo"], [])
        for i, ch in enumerate(o["changements"]):
            if not isinstance(ch, dict) or not isinstance(ch.get("type"), str):
                return erreur(400, "schema", "Élément %d : type : absent." % i)
        for ch in o["changements"]:
            journal.append((len(journal) + 1, r.jeton(), ch))
        autres = [(n, ch) for n, j, ch in journal if n > o.get("curseur", 0) and j != r.jeton()]
        page = autres[:200]
        curseur = page[-1][0] if len(autres) > 200 else len(journal)
    return json_(200, {"curseur": curseur, "generation": "g1", "changements": [ch for _, ch in page],
                       "suite": len(autres) > 200, "serveur_ms": int(time.time() * 1000)})
