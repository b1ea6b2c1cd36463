"""Replacement of the app's own site (stubs/): the Icecast directory and the groups' webradios.

annuaire-icecast.php answers the directory's description (version, size, address); with `?v=`
it serves the directory file itself (format 1, `genere_le` when that version was first built),
gzip-encoded when the client accepts gzip. The directory is this machine's Icecast-style mirror:
the replacement's own streams, plus the webradios devices read on a group's page and posted to
webradios-groupe.php (kept in memory, one list per site). Not the real site: a stand-in for this machine.
"""
import gzip
import hashlib
import json
import time

import commun
import radios
from commun import VERROU, Reponse, avec_etag, erreur, iso, json_, route

CHEMIN = "/api/v1/annuaire-icecast.php"
GROUPES = {}    # site -> {"lu_le", "webradios"}
FAITS = {}      # version -> quand ce fichier a été fait la première fois (genere_le)


def annuaire(base):
    """Le fichier de l'annuaire (format 1) et sa version, calculés sur les fiches du moment."""
    fiches = [{"id": "xiph-" + hashlib.sha256(s["id"].encode()).hexdigest()[:16], "nom": s["nom"],
               "flux": "%s/flux/%s" % (base, s["id"]), "genre": s.get("resume", ""),
               "pays": "FR", "cid": s["id"]} for s in radios.stations()]
    with VERROU:
        for site, g in sorted(GROUPES.items()):
            for w in g["webradios"]:
                flux = w.get("url_128k_mp3") or w.get("url_hd_aac") or w.get("url_64k_aac")
                if flux:
                    fiches.append({"id": "xiph-" + hashlib.sha256((site + w["id"]).encode()).hexdigest()[:16],
                                   "nom": w["name"], "flux": flux, "genre": w.get("claim", ""), "retenue_le": g["lu_le"]})
    corps = {"format": 1, "source": "stubs", "stations": fiches}
    version = hashlib.sha256(json.dumps(corps, sort_keys=True).encode()).hexdigest()[:12]
    with VERROU:
        corps["genere_le"] = iso(FAITS.setdefault(version, int(time.time())))
    return version, json.dumps(corps, ensure_ascii=False).encode("utf-8")


@route(CHEMIN)
def annuaire_icecast(r):
    version, corps = annuaire(r.base)
    if "v" in r.params:
        if r.params["v"] != version:
            return erreur(404, "version", "Cette version de l'annuaire n'est plus servie.")
        if "gzip" in r.entetes.get("Accept-Encoding", ""):
            return Reponse(200, gzip.compress(corps), entetes={"Content-Encoding": "gzip"})
        return Reponse(200, corps)
    return avec_etag(r, {"version": version, "stations": len(json.loads(corps)["stations"]),
                         "taille": len(gzip.compress(corps)), "taille_json": len(corps), "adresse": "%s?v=%s" % (CHEMIN, version)})


@route("/api/v1/webradios-groupe.php", "POST")
def webradios_groupe(r):
    if commun.appareil(r) is None:
        return erreur(401, "jeton_invalide", "Appareil inconnu.")
    o = r.json()
    if o is None or o.get("contrat") != "webradios-groupe-1" or not isinstance(o.get("webradios"), list):
        return erreur(400, "schema", "Contrat webradios-groupe-1 attendu.")
    valides = [w for w in o["webradios"][:500] if isinstance(w, dict) and isinstance(w.get("id"), str) and isinstance(w.get("name"), str)]
    lu = int(o.get("lu_le") or time.time())
    with VERROU:
        GROUPES[str(o.get("site", ""))] = {"lu_le": lu // 1000 if lu > 10 ** 11 else lu, "webradios": valides}
    return json_(200, {"recues": len(valides), "ecartees": len(o["webradios"]) - len(valides)})
