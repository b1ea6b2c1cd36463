/*
 * Parses the public ranking JSON into a ReponseClassement. lire needs a root object holding a
 * couverture object and a top array, and returns null otherwise. Each entry of top and nouveautes
 * goes through carte, which drops cards without a title and reads the rank change through
 * evolution. Missing counters default to 0, and a missing nouveautes array gives an empty list.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Lecture tolérante du classement public. Les cartes sans titre sont écartées. */
object LectureClassement {

	fun lire(texte: String): ReponseClassement? {
		val racine = objet(analyser(texte)) ?: return null
		val couverture = objet(racine["couverture"]) ?: return null
		val top = liste(racine["top"]) ?: return null
		// Each key of the stations object maps to a StationCitee. Values that are not objects or
		// lack a nom are dropped, and if stations is missing the map is empty.
		val stationsCitees = objet(racine["stations"])?.mapNotNull { (cle, valeur) ->
			objet(valeur)?.let { station ->
				texte(station, "nom")?.let { nom ->
					cle to StationCitee(nom, texte(station, "groupe"), urlHttpsSure(texte(station, "logo")))
				}
			}
		}?.toMap().orEmpty()
		return ReponseClassement(
			periode = texte(racine, "periode").orEmpty(),
			calculeLe = texte(racine, "calcule_le"),
			couverture = CouvertureClassement(
				partiel = booleen(couverture, "partiel"),
				raisons = liste(couverture["raisons"])?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty(),
				stations = entier(couverture, "stations")?.toInt() ?: 0,
				stationsFiltre = entier(couverture, "stations_filtre")?.toInt() ?: 0,
				diffusions = entier(couverture, "diffusions")?.toInt() ?: 0,
				titres = entier(couverture, "titres")?.toInt() ?: 0,
				relevesDepuis = texte(couverture, "releves_depuis"),
				periodePrecedente = booleen(couverture, "periode_precedente"),
				nouveautesPretes = booleen(couverture, "nouveautes_pretes"),
			),
			top = top.mapNotNull { carte(objet(it)) },
			nouveautes = liste(racine["nouveautes"])?.mapNotNull { carte(objet(it)) }.orEmpty(),
			stations = stationsCitees,
		)
	}

	private fun carte(o: JsonObject?): CarteClassement? {
		val artiste = texte(o, "artiste")?.trim().orEmpty()
		val titre = texte(o, "titre")?.trim().orEmpty()
		// The title is trimmed first, so a title of only spaces drops the card, while an empty
		// artist is still accepted.
		if (titre.isEmpty()) return null
		// cleAime is built from the trimmed artist and title through Normalisation.cleAime when
		// cle_aime is missing or empty.
		return CarteClassement(
			rang = entier(o, "rang")?.toInt(),
			cle = texte(o, "cle").orEmpty(),
			cleAime = texte(o, "cle_aime")?.takeIf(String::isNotEmpty) ?: Normalisation.cleAime(artiste, titre),
			artiste = artiste,
			titre = titre,
			annee = entier(o, "annee")?.toInt(),
			pochette = urlHttpsSure(texte(o, "pochette")),
			youtube = urlHttpsSure(texte(o, "youtube")),
			diffusions = entier(o, "diffusions")?.toInt() ?: 0,
			stationsDistinctes = entier(o, "stations_distinctes")?.toInt() ?: 0,
			stationsPrincipales = liste(o?.get("stations_principales"))?.mapNotNull { element ->
				val station = objet(element)
				// Entries without a station name are dropped, and a missing diffusions count gives
				// 0.
				texte(station, "station")?.let { StationPrincipale(it, entier(station, "diffusions")?.toInt() ?: 0) }
			}.orEmpty(),
			station = texte(o, "station"),
			premiereDansPeriode = booleen(o, "premiere_dans_periode"),
			evolution = evolution(objet(o?.get("evolution"))),
			recentes = entier(o, "recentes")?.toInt(),
		)
	}

	private fun evolution(e: JsonObject?): EvolutionClassement? {
		if (e == null) return null
		// places and avant default to 0, so a "monte" entry with neither field gives Monte(0, 0).
		val places = entier(e, "places")?.toInt() ?: 0
		val avant = entier(e, "avant")?.toInt() ?: 0
		// A missing or unknown sens gives a null evolution. Nouveau ignores the numbers, and
		// Stable keeps only avant.
		return when (texte(e, "sens")) {
			"monte" -> EvolutionClassement.Monte(places, avant)
			"descend" -> EvolutionClassement.Descend(places, avant)
			"nouveau" -> EvolutionClassement.Nouveau
			"stable" -> EvolutionClassement.Stable(avant)
			else -> null
		}
	}
}
