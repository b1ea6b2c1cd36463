package fr.talraria.aceradios.coeur

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Titres techniques (pubs, jingles, indicatifs) écartés localement par
 * l'utilisateur.
 *
 * Écarter une occurrence écarte tous les titres identiques normalisés
 * (artiste+titre) de la même station.
 *
 * Pur et testable : clés, ensembles, JSON, corps de signalement.
 */
object TitresTechniques {

    /** Motif envoyé dans le corps d'un signalement de titre technique. */
    const val MOTIF = "titre_technique"

    /** Plafond de la liste persistée. */
    const val MAX_ECARTS = 500

    /**
     * Unknown fields in stored JSON are ignored instead of failing the read.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val ser: KSerializer<List<EcartTechnique>> = ListSerializer(EcartTechnique.serializer())

    /** Une station est prise en compte quand son identifiant n'est pas vide. */
    fun releve(station: String?): Boolean = !station.isNullOrBlank()

    /** Clé d'écart = station + titre normalisé. */
    fun cleEcart(station: String, artiste: String, titre: String): String =
        "$station|${Normalisation.cleTitre(artiste, titre)}"

    /**
     * Le titre doit-il être traité comme technique ? Les écarts personnels
     * priment, puis les listes communes.
     */
    fun technique(
        station: String?,
        nom: String,
        artiste: String,
        titre: String,
        ecarts: Set<String> = emptySet(),
    ): Boolean {
        // A null or blank station is never technical, even if the common lists would match. This
        // also guarantees station is non-null below.
        if (!releve(station)) return false
        // Personal ecarts are checked first, and a match skips the common lists.
        if (ecarts.isNotEmpty() &&
            cleEcart(station!!, artiste, titre) in ecarts
        ) return true
        return NettoyageCommun.technique(artiste, titre, nom)
    }

    /**
     * Ajoute/remplace un écart (placé en fin de liste) et plafonne à
     * [MAX_ECARTS] en gardant les plus récents.
     */
    fun ajouter(l: List<EcartTechnique>, e: EcartTechnique): List<EcartTechnique> =
        (l.filterNot { it.station == e.station && it.cle == e.cle } + e).takeLast(MAX_ECARTS)

    /**
     * Removes every entry with this station and key; an absent pair leaves the list unchanged.
     */
    fun retirer(l: List<EcartTechnique>, station: String, cle: String): List<EcartTechnique> =
        l.filterNot { it.station == station && it.cle == cle }

    /** Ensemble des clés préfixées de la station (cf. [cleEcart]). */
    fun cles(l: List<EcartTechnique>): Set<String> = l.map { "${it.station}|${it.cle}" }.toHashSet()

    /**
     * Null text or any decoding failure gives an empty list, so one malformed entry discards the
     * whole list. Entries with a blank station or empty key are dropped.
     */
    fun lire(texte: String?): List<EcartTechnique> =
        texte?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() }
            ?.filter { releve(it.station) && it.cle.isNotEmpty() }
            ?: emptyList()

    fun ecrire(l: List<EcartTechnique>): String = json.encodeToString(ser, l)

    /** Corps JSON d'un signalement de titre technique. Null = rien à
        envoyer. */
    fun corpsSignalement(station: String, artiste: String, titre: String): String? {
        // An empty cleaned title means nothing is sent; an empty artist is still sent.
        val t = Nettoyage.texte(titre)
        if (!releve(station) || t.isEmpty()) return null
        return buildJsonObject {
            put("station", station)
            put("motif", MOTIF)
            put("artiste", Nettoyage.texte(artiste))
            put("titre", t)
        }.toString()
    }
}
