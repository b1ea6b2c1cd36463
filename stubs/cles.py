"""Replacement of the app's own site (stubs/): the recognition keys an account holds.

audd.php, acoustid.php and discogs.php hand the enrolled device the key its account keeps for
that service (stubs/donnees/cles.json), if its rights allow it: 404 when the account has none,
403 `droit_refuse` without the right. The keys are plain stand-ins: no outside service is
reached or called with them. The key travels under the emptied key `""` that CleCompte.lire
reads. Not the real site: a stand-in for this machine.
"""
import commun
from commun import erreur, json_, route

# service -> droits qui l'ouvrent (ceux de coeur.ServiceCompte)
SERVICES = {"audd": ("audd",), "acoustid": ("acoustid", "audd"), "discogs": ("acoustid", "audd")}


def cle(service):
    def repondre(r):
        a = commun.appareil(r)
        if a is None:
            return erreur(401, "jeton_invalide", "Appareil inconnu.")
        if not any(d in a["droits"] for d in SERVICES[service]):
            return erreur(403, "droit_refuse", "Cet appareil n'a pas le droit d'utiliser ce service.")
        valeur = commun.donnees("cles.json")["comptes"].get(a["pseudo"], {}).get(service)
        if not valeur:
            return erreur(404, "aucune_cle", "Aucune clé pour ce service dans le compte.")
        return json_(200, {"": valeur, "service": service})
    return repondre


for _service in SERVICES:
    for _methode in ("GET", "POST"):
        route("/api/v1/%s.php" % _service, _methode)(cle(_service))
