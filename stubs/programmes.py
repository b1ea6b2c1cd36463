"""Replacement of the app's own site (stubs/): updates and waiting sounds.

programmes.php (ETag) offers the Android update of stubs/donnees/programmes.json, served at
/telechargements/<file>.apk: an APK of the app's package built here by Debian's aapt and left
unsigned, so the app's own package and signer checks refuse it (no key is made for it).
sons/sons.json lists the waiting sounds and /sons/<id>.mp3 serves each one, generated as PCM
WAV from its notes (the path keeps the .mp3 ending SonsAttente requires; players sniff the
content). Not the real site: a stand-in for this machine.
"""
import hashlib
import math
import os
import struct
import subprocess

import commun
from commun import ETAT, VERROU, avec_etag, route

TAUX = 8000


def apk(d):
    """Le fichier APK de la version proposée, construit une fois par version."""
    dossier = os.path.join(ETAT, "telechargements")
    fichier = os.path.join(dossier, "ace-radios-%s.apk" % d["version"])
    with VERROU:
        if not os.path.isfile(fichier):
            os.makedirs(dossier, exist_ok=True)
            manifeste = os.path.join(dossier, "AndroidManifest.xml")
            with open(manifeste, "w", encoding="utf-8") as f:
                f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="fr.talraria.aceradios" '
                        'android:versionCode="%d" android:versionName="%s"><application/></manifest>' % (d["version_code"], d["version"]))
            subprocess.run(["aapt", "package", "-f", "-M", manifeste, "-I", "/usr/share/android-framework-res/framework-res.apk",
                            "-F", fichier], check=True, capture_output=True)
    return fichier


@route("/api/v1/programmes.php")
def programmes(r):
    d = commun.donnees("programmes.json")
    fichier = apk(d)
    with open(fichier, "rb") as f:
        octets = f.read()
    nom = os.path.basename(fichier)
    return avec_etag(r, {"programmes": [{"plateforme": "android", "nom": "ace-radios", "type": "apk", "version": d["version"],
                                         "fichier": nom, "taille": len(octets), "sha256": hashlib.sha256(octets).hexdigest(),
                                         "url": "/telechargements/" + nom, "nouveautes": d["nouveautes"]}],
                         "beta": []})


def envoyer(h, type_, corps, code=200, entetes=None):
    h.send_response(code)
    for k, v in (entetes or {}).items():
        h.send_header(k, v)
    h.send_header("Content-Type", type_)
    h.send_header("Content-Length", str(len(corps)))
    h.send_header("Connection", "close")
    h.end_headers()
    h.wfile.write(corps)


@commun.flux("/telechargements/")
def telechargement(r, h):
    d = commun.donnees("programmes.json")
    fichier = apk(d)
    if r.chemin != "/telechargements/" + os.path.basename(fichier):
        return h.send_error(404)
    with open(fichier, "rb") as f:
        envoyer(h, "application/vnd.android.package-archive", f.read())


def sons(r):
    return avec_etag(r, [{"id": s["id"], "titre": s["titre"], "auteur": s["auteur"], "licence": s["licence"],
                          "licence_url": s["licence_url"], "fichiers": {"mp3": "/sons/%s.mp3" % s["id"]}}
                         for s in commun.donnees("programmes.json")["sons"]])


def wav(notes):
    """Les notes (Hz, secondes) en PCM 16 bits mono, avec une attaque et une chute douces."""
    pcm = bytearray()
    for f, duree in notes:
        n = int(TAUX * duree)
        for i in range(n):
            enveloppe = min(1.0, i / 400, (n - i) / 800)
            pcm += struct.pack("<h", int(5000 * enveloppe * math.sin(2 * math.pi * f * i / TAUX)))
    return b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack(
        "<IHHIIHH", 16, 1, 1, TAUX, TAUX * 2, 2, 16) + b"data" + struct.pack("<I", len(pcm)) + bytes(pcm)


@commun.flux("/sons/")
def son(r, h):
    if r.chemin == "/sons/sons.json":
        # Under the /sons/ prefix, the list is written here too (the server tries prefixes first).
        rep = sons(r)
        return envoyer(h, rep.type, rep.corps, rep.code, rep.entetes)
    s = next((s for s in commun.donnees("programmes.json")["sons"] if r.chemin == "/sons/%s.mp3" % s["id"]), None)
    if s is None:
        return h.send_error(404)
    envoyer(h, "audio/wav", wav(s["notes"]))
