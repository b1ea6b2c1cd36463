"""Plain stand-in for api.audd.io, the song-recognition service (stubs/).

POST / (multipart, as coeur.AudD sends it): without `api_token` it answers error 900 (invalid
key), without a non-empty `file` error 300 (sample too short); otherwise `result: null`, nothing
recognised. It recognises nothing: a paid service is not rebuilt here, this only lets the app's
code run. Not the real service.
"""
import re

from commun import json_, route


def champs(r):
    """Les champs d'un corps multipart/form-data : nom -> octets."""
    m = re.search(r"boundary=([^;]+)", r.entetes.get("Content-Type", ""))
    if not m:
        return {}
    sortie = {}
    for partie in r.corps.split(b"--" + m.group(1).strip('"').encode())[1:-1]:
        entete, _, valeur = partie.partition(b"\r\n\r\n")
        nom = re.search(rb'name="([^"]*)"', entete)
        if nom:
            sortie[nom.group(1).decode()] = valeur[:-2] if valeur.endswith(b"\r\n") else valeur
    return sortie


@route("/", "POST", hote="api.audd.io")
def reconnaitre(r):
    c = champs(r)
    if not c.get("api_token", b"").strip():
        return json_(200, {"status": "error", "error": {"error_code": 900, "error_message": "Invalid api_token."}})
    if not c.get("file"):
        return json_(200, {"status": "error", "error": {"error_code": 300, "error_message": "Empty file."}})
    return json_(200, {"status": "success", "result": None})
