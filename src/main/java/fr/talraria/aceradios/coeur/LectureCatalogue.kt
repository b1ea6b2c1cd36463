/*
 * Turns catalogue JSON text into a Catalogue, checking each station on its own so that a bad entry
 * is dropped instead of failing the whole read. depuisJson reads the root, builds the map of group
 * titles, passes every station through station, and then drops any alias that clashes with a real
 * station id. extraireDePage can first pull the JSON out of an HTML page, before its result is
 * given to depuisJson.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lecture tolérante du catalogue. Les champs inconnus sont ignorés et les stations invalides sont écartées
 * plutôt que de tout faire rejeter.
 */
object LectureCatalogue {

	/**
	 * Station ids must be 1 to 64 ASCII letters, digits, underscores or hyphens, and any other id
	 * drops the station.
	 */
	private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")

	fun depuisJson(texte: String): Catalogue? {
		// If the text gives no root object or no stations array, the whole read returns null.
		val racine = objet(analyser(texte)) ?: return null
		val tableau = liste(racine["stations"]) ?: return null
		val groupes = LinkedHashMap<String, String>()
		// Group values that are not primitives are skipped. The LinkedHashMap keeps insertion
		// order, so declared groups come first and groups found only on stations follow.
		objet(racine["groupes"])?.forEach { (nom, valeur) -> ((valeur as? JsonPrimitive)?.content)?.let { groupes[nom] = it } }
		val stations = tableau.mapNotNull { station(objet(it)) }
		// Un groupe absent du référentiel prend son identifiant pour titre.
		stations.forEach { groupes.putIfAbsent(it.groupe, it.groupe) }
		// Aliases are filtered against these ids, so an alias whose key is a real station id is
		// removed.
		val ids = stations.mapTo(HashSet()) { it.id }
		// The api flag is true whenever "api" reads as an integer, whatever its value, so 0 also
		// gives true.
		return Catalogue(
			texte(racine, "genere_le"),
			groupes,
			stations,
			entier(racine, "api") != null,
			AliasStations.lire(racine["alias"]).filterKeys { it !in ids },
		)
	}

	private fun station(o: JsonObject?): Station? {
		val id = texte(o, "id")?.trim() ?: return null
		val nom = texte(o, "nom")?.trim().orEmpty()
		// The id is trimmed before matching, so " abc " is kept as "abc". A blank nom rejects the
		// station.
		if (!id.matches(ID) || nom.isEmpty()) return null
		return Station(
			id = id,
			nom = nom,
			groupe = texte(o, "groupe").orEmpty(),
			type = texte(o, "type") ?: "webradio",
			resume = texte(o, "resume").orEmpty(),
			logo = urlHttpsSure(texte(o, "logo")),
			muette = booleen(o, "muette"),
			communautaire = booleen(o, "communautaire"),
			prerollS = entier(o, "preroll_s")?.toInt()?.takeIf { it in 1..120 },
			lienAndroid = texte(o, "android")?.takeIf { it.isNotBlank() },
			lecture = texte(o, "lecture") ?: texte(o, "titres"),
			signaleeMuette = booleen(o, "signalee_muette"),
			flux = urlHttpsSure(texte(o, "flux")),
			stable = booleen(o, "stable"),
			rfId = entier(o, "rf_id")?.toInt(),
			lagSite = texte(o, "lag_site"),
			idplayer = texte(o, "idplayer"),
			fgIdMds = texte(o, "fg_idmds")?.takeIf { it matches Regex("^[0-9]{1,25}$") },
			scoopId = (o?.get("scoop_id") as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()?.takeIf { it in 1..99999 },
			source = texte(o, "source")?.takeIf { it matches Regex("^[a-z0-9_-]{1,40}$") },
			slug = texte(o, "slug")?.takeIf { it matches Regex("^[a-z0-9](?:[a-z0-9-]{0,46}[a-z0-9])?$") },
			site = urlHttpsSure(texte(o, "site")),
			note = NoteTechnique.lireCompacte(o?.get("note")),
			referer = Referer.valide(texte(o, "referer")),
			indisponible = objet(o?.get("indisponible"))?.let { ind ->
				Indisponibilite(
					raison = texte(ind, "raison")?.takeIf { it.matches(Regex("^[a-z_]{1,30}$")) } ?: "autre",
					detail = texte(ind, "detail")?.let(Nettoyage::texte)?.takeIf(String::isNotEmpty)?.take(200),
					depuis = entier(ind, "depuis"),
				)
			},
		)
	}

	/** Extrait le JSON embarqué d'une page (`<script type="application/json">`), sinon null. */
	fun extraireDePage(html: String): String? {
		val ouverture = Regex("<script[^>]*type=\"application/json\"[^>]*>", RegexOption.IGNORE_CASE).find(html) ?: return null
		// debut points just after the '>' of the first matching opening tag. For "<script
		// type=\"application/json\">{}</script>" the method returns "{}".
		val debut = ouverture.range.last + 1
		// Only the first closing tag after debut counts, and if there is none the method returns
		// null.
		val fin = html.indexOf("</script>", debut, ignoreCase = true).takeIf { it >= 0 } ?: return null
		return html.substring(debut, fin).trim()
	}
}
