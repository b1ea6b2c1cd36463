"""Replacement of the app's own site (stubs/): the community recognition base.

empreintes.php (stores the fingerprints a device learned from a song it heard), reconnaitre.php
(matches a query's fingerprints against them: votes on (hash, offset) pairs, the best offset
delta of each stored extract, as coeur.CorrespondanceEmpreintes counts them; a known ad of
publicites.py answers when no song does), pochettes.php (covers proposed by devices, read back
by title), pochettes-signalement.php (reports; two devices remove a cover) and codes-titres.php
(what devices proposed for a station's title codes). Fingerprints travel as Base64, six bytes
each (hash on 32 bits, offset on 16, big-endian). Everything lives in the server's memory.
Not the real site: a stand-in for this machine.
"""
import base64
import binascii
import struct

import commun
from commun import VERROU, erreur, json_, normaliser, route

SEUIL, RAPPORT, HASH_FREQUENT = 25, 2, 500
EXTRAITS = {}       # numéro -> {"artiste", "titre", "station", "position", "methode", "appareil"}
INDEX = {}          # hash -> [(numéro d'extrait, décalage)]
POCHETTES = {}      # clé du titre -> {"url", "source", "mbid_*", "signalements": {appareils}}
EXCLUES = {}        # clé du titre -> [URL ou MBID retirés]
CODES = {}          # code -> {appareil: {"artiste", "titre", "source", "manuel"}} ; "contestes" : {appareils}


def cle(artiste, titre):
    return normaliser(artiste) + "|" + normaliser(titre)


def decoder(b64):
    """Les empreintes [(hash, décalage)] d'un texte Base64, ou None s'il est illisible."""
    try:
        octets = base64.b64decode(b64 or "", validate=True)
    except (binascii.Error, ValueError):
        return None
    if len(octets) % 6:
        return None
    return [struct.unpack_from(">ih", octets, i) for i in range(0, len(octets), 6)]


def scorer(requete, lignes):
    """Votes par extrait : pour chaque hash de la requête, l'écart entre le décalage de référence
    et celui de la requête ; le score d'un extrait est son meilleur pic sur deux classes voisines."""
    votes = {}
    for h, decalage in set(requete):
        hits = lignes(h)
        if not hits or len(hits) > HASH_FREQUENT:
            continue
        for extrait, ref in hits:
            v = votes.setdefault(extrait, {})
            v[ref - decalage] = v.get(ref - decalage, 0) + 1
    return {e: max(((n + v.get(d + 1, 0), -d) for d, n in v.items())) for e, v in votes.items()}


def choisir(scores, morceau_de):
    """(morceau, score, delta, extrait) nettement en tête, ou None."""
    meilleurs = {}
    for extrait, (score, moins_delta) in scores.items():
        m = morceau_de(extrait)
        if m is not None and (m not in meilleurs or score > meilleurs[m][0]):
            meilleurs[m] = (score, -moins_delta, extrait)
    classes = sorted(meilleurs.items(), key=lambda x: (-x[1][0], x[0]))
    if not classes:
        return None
    morceau, (score, delta, extrait) = classes[0]
    second = classes[1][1][0] if len(classes) > 1 else 0
    if score < SEUIL or score < RAPPORT * second:
        return None
    return morceau, score, delta, extrait


def correspondance(requete):
    with VERROU:
        scores = scorer(requete, lambda h: INDEX.get(h, []))
        return choisir(scores, lambda e: cle(EXTRAITS[e]["artiste"], EXTRAITS[e]["titre"]) if e in EXTRAITS else None)


def appareil_avec(r, droits):
    a = commun.appareil(r)
    if a is None:
        return None, erreur(401, "jeton_invalide", "Appareil inconnu.")
    if not any(d in a["droits"] for d in droits):
        return None, erreur(403, "droit", "Cet appareil n'a pas le droit de le faire.")
    return a, None


@route("/api/v1/empreintes.php", "POST")
def empreintes(r):
    a, refus = appareil_avec(r, ("titres", "reconnaitre"))
    if refus:
        return refus
    o = r.json()
    if o is None or o.get("v") != 1 or o.get("algo") != 1:
        return erreur(400, "schema", "Corps d'apprentissage illisible.")
    artiste, titre = str(o.get("artiste", "")).strip(), str(o.get("titre", "")).strip()
    e = decoder(o.get("empreintes"))
    if not artiste or not titre or e is None:
        return erreur(400, "schema", "Artiste, titre ou empreintes manquants.")
    if len(e) < 50:
        return erreur(400, "trop_court", "Pas assez d'empreintes.")
    trouve = correspondance(e)
    if trouve and trouve[0] == cle(artiste, titre):
        return json_(200, {"raison": "deja_couvert", "extrait": trouve[3]})
    with VERROU:
        numero = len(EXTRAITS) + 1
        EXTRAITS[numero] = {"artiste": artiste, "titre": titre, "station": o.get("station"),
                            "position": o.get("position") if isinstance(o.get("position"), int) else None,
                            "methode": o.get("methode"), "appareil": a["id"]}
        for h, d in set(e[:4000]):
            INDEX.setdefault(h, []).append((numero, d))
    return json_(201, {"extrait": numero})


@route("/api/v1/reconnaitre.php", "POST")
def reconnaitre(r):
    _, refus = appareil_avec(r, ("titres", "reconnaitre", "audd"))
    if refus:
        return refus
    o = r.json()
    e = decoder((o or {}).get("empreintes"))
    if o is None or o.get("v") != 1 or e is None:
        return erreur(400, "schema", "Requête de reconnaissance illisible.")
    e = e[:2000]
    trouve = correspondance(e)
    if trouve:
        x = EXTRAITS[trouve[3]]
        morceau = {"artiste": x["artiste"], "titre": x["titre"]}
        p = POCHETTES.get(trouve[0])
        if p:
            morceau["pochette"] = {k: v for k, v in p.items() if k != "signalements"}
        reponse = {"morceau": morceau, "score": trouve[1]}
        if x["position"] is not None:
            reponse["position"] = x["position"] + round(trouve[2] * 0.032)
        return json_(200, reponse)
    import publicites
    pub = publicites.correspondance(e, o.get("station"))
    if pub:
        return json_(200, {"publicite": {"id": pub[0]["id"], "duree": pub[0]["duree"]}, "position": max(0, round(pub[1] * 0.032))})
    return erreur(404, "inconnu", "Aucun morceau de la base ne correspond.")


@route("/api/v1/pochettes.php")
def pochette(r):
    k = cle(r.params.get("artiste", ""), r.params.get("titre", ""))
    with VERROU:
        p, exclues = POCHETTES.get(k), list(EXCLUES.get(k, []))
    if p is None:
        return json_(404, {"erreur": "sans_pochette", "message": "Pas de pochette pour ce titre.", "exclues": exclues})
    return json_(200, {"pochette": {x: v for x, v in p.items() if x != "signalements"}, "exclues": exclues})


@route("/api/v1/pochettes.php", "POST")
def proposer_pochette(r):
    _, refus = appareil_avec(r, ("titres", "reconnaitre"))
    if refus:
        return refus
    o = r.json() or {}
    if o.get("v") != 1 or not str(o.get("titre", "")).strip() or o.get("source") not in ("caa", "radio", "id3", "youtube", "ddg", "choisie"):
        return erreur(400, "schema", "Pochette illisible.")
    url = o.get("url")
    if url is None and o.get("mbid_release_group"):
        url = "https://coverartarchive.org/release-group/%s/front-500" % o["mbid_release_group"]
    if not isinstance(url, str) or not url.startswith("https://"):
        return erreur(400, "url", "Adresse de pochette refusée.")
    k = cle(str(o.get("artiste", "")), o["titre"])
    with VERROU:
        exclues = EXCLUES.get(k, [])
        if url in exclues or o.get("mbid_release_group") in exclues:
            return erreur(409, "exclue", "Cette pochette a été retirée pour ce titre.")
        p = {"url": url, "source": o["source"], "signalements": set()}
        p.update({x: o[x] for x in ("mbid_recording", "mbid_release_group") if isinstance(o.get(x), str)})
        POCHETTES[k] = p
    return json_(200, {"pochette": {x: v for x, v in p.items() if x != "signalements"}})


@route("/api/v1/pochettes-signalement.php", "POST")
def signaler_pochette(r):
    a, refus = appareil_avec(r, ("titres", "reconnaitre"))
    if refus:
        return refus
    o = r.json() or {}
    if o.get("v") != 1 or not isinstance(o.get("motif"), str):
        return erreur(400, "schema", "Signalement illisible.")
    k = cle(str(o.get("artiste", "")), str(o.get("titre", "")))
    with VERROU:
        p = POCHETTES.get(k)
        if p is None or (o.get("url") and o["url"] != p["url"]):
            return json_(200, {"retire": False, "signalements": 0})
        p["signalements"].add(a["id"])
        n = len(p["signalements"])
        # Deux appareils distincts retirent la pochette ; son adresse et ses MBID sont exclus.
        if n >= 2:
            del POCHETTES[k]
            EXCLUES.setdefault(k, []).extend(x for x in (p["url"], p.get("mbid_release_group")) if x)
    return json_(200, {"retire": n >= 2, "signalements": n})


def etat_code(code):
    """Statut d'un code d'après les propositions : sur (saisie manuelle ou deux appareils
    d'accord), a_confirmer (une voix), conteste (voix en désaccord ou contestation), inconnu."""
    voix = CODES.get(code, {})
    propositions = [v for k, v in voix.items() if k != "contestes"]
    if not propositions:
        return {"statut": "inconnu"}
    comptes = {}
    for v in propositions:
        comptes.setdefault(cle(v["artiste"], v["titre"]), []).append(v)
    meilleur = max(comptes.values(), key=len)
    t = {"artiste": meilleur[0]["artiste"], "titre": meilleur[0]["titre"]}
    if len(comptes) > 1 or voix.get("contestes"):
        return dict(t, statut="conteste")
    if any(v["manuel"] for v in meilleur) or len(meilleur) >= 2:
        return dict(t, statut="sur")
    return dict(t, statut="a_confirmer")


@route("/api/v1/codes-titres.php")
def codes_titres(r):
    codes = [c for c in r.params.get("codes", "").split(",") if c][:50]
    with VERROU:
        return json_(200, {"famille": r.params.get("famille"), "codes": {c: etat_code(c) for c in codes}})


@route("/api/v1/codes-titres.php", "POST")
def proposer_code(r):
    a, refus = appareil_avec(r, ("titres", "reconnaitre", "audd", "acoustid"))
    if refus:
        return refus
    o = r.json() or {}
    code = str(o.get("code", ""))
    if o.get("v") != 1 or not code or not str(o.get("titre", "")).strip():
        return erreur(400, "schema", "Proposition illisible.")
    with VERROU:
        voix = CODES.setdefault(code, {})
        if o.get("action") == "contester":
            voix.setdefault("contestes", set()).add(a["id"])
        else:
            voix[a["id"]] = {"artiste": str(o.get("artiste", "")), "titre": o["titre"], "source": o.get("source"),
                             "manuel": o.get("manuel") is True}
        return json_(200, etat_code(code))
