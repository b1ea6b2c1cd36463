"""Replacement of the station programme pages the app's grid table names (grilles.json) (stubs/).

www.radiofrance.fr/<station>/grille-programmes?date=YYYY-MM-DD: the page of the day, in the shape
coeur.grilles.ExtractionsGrilles reads for « radiofrance-grille » (a `programs:[` list, each
programme with `startTimeUnix`, `titleProps` and a `visual` whose `alt` is « title - host »), and
/pikapi/images/<id>/200x200, the programme's picture: a PNG of one colour drawn from its id. The
programmes are the `grille` ([Paris time, title, host]) of the station in stubs/donnees/stations.json,
placed on the asked day. Not the broadcaster's site: a stand-in for this machine.
"""
import json
import re
import uuid
from datetime import date, datetime
from zoneinfo import ZoneInfo

import commun
from commun import erreur, route_prefixe
from musicbrainz import ESPACE, png
from radios import station

RF = "www.radiofrance.fr"
PARIS = ZoneInfo("Europe/Paris")


def js(texte):
    return json.dumps(texte, ensure_ascii=False)


@route_prefixe("/", hote=RF)
def pages(r):
    image = re.fullmatch(r"/pikapi/images/([0-9a-f-]{36})/200x200", r.chemin)
    if image:
        return commun.Reponse(200, png(bytes.fromhex(image.group(1)[:6]), 200), "image/png")
    m = re.fullmatch(r"/([a-z0-9-]+)/grille-programmes", r.chemin)
    s = m and station(m.group(1))
    if not s or "grille" not in s:
        return erreur(404, "introuvable", "Aucune grille à cette adresse.")
    try:
        jour = date.fromisoformat(r.params["date"]) if "date" in r.params else datetime.now(PARIS).date()
    except ValueError:
        return erreur(400, "date", "Date illisible.")
    programmes = []
    for heure, titre, animateur in s["grille"]:
        h, mi = map(int, heure.split(":"))
        debut = int(datetime(jour.year, jour.month, jour.day, h, mi, tzinfo=PARIS).timestamp())
        visuel = uuid.uuid5(ESPACE, "visuel|%s|%s" % (s["id"], titre))
        programmes.append('{startTimeUnix:%d,concept:{titleProps:{href:%s,text:%s,title:%s},visual:{id:"%s",alt:%s}}}' % (
            debut, js("/" + s["id"]), js(titre), js(titre), visuel, js(titre + (" - " + animateur if animateur else ""))))
    corps = ('<!doctype html><html lang="fr"><head><meta charset="utf-8"><title>Grille des programmes - %s</title></head>'
             '<body><script>const donnees = {date:"%s",programs:[%s]};</script></body></html>') % (s["nom"], jour, ",".join(programmes))
    return commun.Reponse(200, corps.encode("utf-8"), "text/html; charset=utf-8")
