"""Replacement of the app's own site (stubs/): what every endpoint module shares.

Routes (one handler per endpoint), the request and answer helpers, the replacement's data files
(stubs/donnees/) and its state directory (target/stubs/). Not the real site: a small working
stand-in written from the app's callers, for runs and tests on this machine.
"""
import hashlib
import json
import os
import secrets
import threading
import time
import unicodedata
from urllib.parse import parse_qs, urlsplit

ICI = os.path.dirname(os.path.abspath(__file__))
DONNEES = os.path.join(ICI, "donnees")
ETAT = os.environ.get("STUBS_ETAT", os.path.join(ICI, "..", "target", "stubs"))
DEMARRAGE = int(time.time())
VERROU = threading.RLock()

# (hôte, chemin) -> {methode: fonction(requete) -> Reponse} ; hôte None : le site lui-même
ROUTES = {}
# (hôte, préfixe) -> fonction(requete, gestionnaire HTTP) : réponses écrites en flux (audio, SSE)
FLUX = {}
# (hôte, préfixe) -> fonction(requete) -> Reponse : chemins qui portent un identifiant
PREFIXES = {}
# Les noms publics qui ont des gestionnaires (servis sur le port 443, choisis par l'en-tête Host).
HOTES = set()


def route(chemin, methode="GET", hote=None):
    """Enregistre le gestionnaire d'un endpoint (chemin exact, une méthode ; [hote] : un nom public)."""
    def poser(f):
        ROUTES.setdefault((hote, chemin), {})[methode] = f
        if hote:
            HOTES.add(hote)
        return f
    return poser


def route_prefixe(prefixe, hote=None):
    """Enregistre le gestionnaire GET des chemins qui commencent par [prefixe] (identifiant dans le chemin)."""
    def poser(f):
        PREFIXES[(hote, prefixe)] = f
        if hote:
            HOTES.add(hote)
        return f
    return poser


def flux(prefixe, hote=None):
    """Enregistre un gestionnaire qui écrit lui-même sa réponse (flux audio, SSE)."""
    def poser(f):
        FLUX[(hote, prefixe)] = f
        if hote:
            HOTES.add(hote)
        return f
    return poser


def noms_publics():
    """Les noms de stubs/donnees/hotes.txt (le premier, localhost, compris)."""
    with open(os.path.join(DONNEES, "hotes.txt")) as f:
        return [l.strip() for l in f if l.strip() and not l.startswith("#")]


def donnees(nom):
    """Un fichier JSON de stubs/donnees/, relu à chaque requête (modifiable à chaud)."""
    with open(os.path.join(DONNEES, nom), encoding="utf-8") as f:
        return json.load(f)


class Requete:
    def __init__(self, methode, cible, entetes, corps, hote):
        parties = urlsplit(cible)
        self.methode, self.chemin, self.entetes, self.corps = methode, parties.path, entetes, corps
        nom = (entetes.get("Host") or hote).rsplit(":", 1)[0].lower()
        # Le nom public appelé s'il a des gestionnaires, sinon None : le site.
        self.hote = nom if nom in HOTES else None
        self.params = {k: v[0] for k, v in parse_qs(parties.query).items()}
        # Adresse du site telle que l'app l'appelle (https://localhost:PORT ou un nom d'hôte).
        self.base = "https://" + (entetes.get("Host") or hote)

    def json(self):
        """Le corps JSON (objet), ou None s'il est illisible."""
        try:
            o = json.loads(self.corps.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            return None
        return o if isinstance(o, dict) else None

    def jeton(self):
        a = self.entetes.get("Authorization", "")
        return a[7:].strip() if a.startswith("Bearer ") else None


class Reponse:
    def __init__(self, code, corps=b"", type_="application/json; charset=utf-8", entetes=None):
        self.code, self.corps, self.type, self.entetes = code, corps, type_, dict(entetes or {})


def json_(code, objet, entetes=None):
    return Reponse(code, json.dumps(objet, ensure_ascii=False).encode("utf-8"), entetes=entetes)


def erreur(code, nom, message):
    """L'enveloppe d'erreur du site : { erreur, message }."""
    return json_(code, {"erreur": nom, "message": message})


def avec_etag(requete, objet):
    """200 avec ETag calculé sur le corps, ou 304 si le client a déjà cette version."""
    corps = json.dumps(objet, ensure_ascii=False).encode("utf-8")
    etag = '"' + hashlib.sha256(corps).hexdigest()[:32] + '"'
    if etag in [e.strip() for e in requete.entetes.get("If-None-Match", "").split(",")]:
        return Reponse(304, entetes={"ETag": etag})
    return Reponse(200, corps, entetes={"ETag": etag})


def iso(epoch):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(epoch))


def normaliser(texte):
    """Minuscules sans accents, pour comparer des recherches."""
    t = unicodedata.normalize("NFD", texte.lower())
    return "".join(c for c in t if not unicodedata.combining(c))


# --- appareils, comptes et codes (état du site, en mémoire ; les codes aussi dans un fichier) ---

CODES = os.path.join(ETAT, "codes.txt")
APPAREILS = {}      # jeton -> {"id", "nom", "pseudo", "droits"}
SIGNALEMENTS = []   # ce que les appareils ont signalé : {"station", "motif", ...}


def nouveau_code(pseudo, depuis=""):
    """Un code de 10 caractères pour le compte [pseudo], valable 15 min ; [depuis] : qui l'a demandé."""
    code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(10))
    os.makedirs(ETAT, exist_ok=True)
    with VERROU, open(CODES, "a", encoding="utf-8") as f:
        f.write("%s %s %d %s\n" % (code, pseudo, time.time() + 900, " ".join(depuis.split())))
    return code


def code_valide(code):
    """(pseudo, expire, depuis) d'un code encore valable et non utilisé, sinon None."""
    if not os.path.isfile(CODES):
        return None
    with VERROU, open(CODES, encoding="utf-8") as f:
        for ligne in f:
            c, pseudo, expire, depuis = (ligne.rstrip("\n").split(" ", 3) + [""])[:4]
            if c == code and int(expire) > time.time() and c not in CODES_UTILISES:
                return pseudo, int(expire), depuis
    return None


CODES_UTILISES = set()


def appareil(requete):
    """L'appareil du jeton envoyé (Authorization: Bearer), ou None."""
    return APPAREILS.get(requete.jeton() or "")
