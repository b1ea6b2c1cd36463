"""Stand-in for the Wikipedia pages the app reads as third-party pages (ClientTiers) (stubs/).

fr. and en.wikipedia.org: the page summary (`/api/rest_v1/page/summary/<title>`: title, extract,
lang, content_urls) and the search (`/w/api.php?action=query&list=search&srsearch=`). There is a
page for each artist and each song of stubs/donnees/musicbrainz.json; its text is made from that
file (album, date, label, credits). Not the real site: a stand-in for this machine.
"""
from urllib.parse import quote, unquote

import commun
from commun import json_, normaliser, route, route_prefixe
from musicbrainz import morceaux

LANGUES = ("fr", "en")


def pages():
    """titre -> résumé, d'après les morceaux du remplaçant de MusicBrainz."""
    sortie = {}
    for m in morceaux():
        noms = ", ".join(n for roles in m["credits"].values() for ns in roles.values() for n in ns)
        sortie[m["titre"]] = "« %s » est une chanson de %s, parue le %s sur « %s » (%s, %s). Crédits : %s." % (
            m["titre"], m["artiste"], m["date"], m["album"], m["type"].lower(), m["label"], noms)
        oeuvres = sortie.get(m["artiste"], "%s est un artiste musical. Titres :" % m["artiste"])
        sortie[m["artiste"]] = oeuvres + " « %s » (%s)." % (m["titre"], m["date"][:4])
    return sortie


def resume(r, langue):
    titre = unquote(r.chemin[len("/api/rest_v1/page/summary/"):]).replace("_", " ")
    texte = pages().get(titre)
    if texte is None:
        return json_(404, {"type": "https://mediawiki.org/wiki/HyperSwitch/errors/not_found", "title": "Not found.", "detail": "Page or revision not found."})
    adresse = "https://%s.wikipedia.org/wiki/%s" % (langue, quote(titre.replace(" ", "_")))
    return json_(200, {"type": "standard", "title": titre, "displaytitle": titre, "lang": langue, "extract": texte,
                       "content_urls": {"desktop": {"page": adresse}, "mobile": {"page": adresse}}})


def recherche(r):
    mots = normaliser(r.params.get("srsearch", "")).split()
    trouves = [t for t, texte in pages().items() if mots and all(w in normaliser(t + " " + texte) for w in mots)]
    return json_(200, {"batchcomplete": "", "query": {"searchinfo": {"totalhits": len(trouves)},
                       "search": [{"ns": 0, "title": t, "pageid": 1 + i, "snippet": pages()[t][:120]} for i, t in enumerate(trouves)]}})


for _langue in LANGUES:
    route_prefixe("/api/rest_v1/page/summary/", "%s.wikipedia.org" % _langue)(lambda r, l=_langue: resume(r, l))
    route("/w/api.php", hote="%s.wikipedia.org" % _langue)(recherche)
