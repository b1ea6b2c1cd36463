package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * La fiche d’un couple (artiste, titre) : les crédits, la page Wikipedia et les liens.
 * Format 4 : trois blocs indépendants, chacun avec sa propre fraîcheur. Les crédits
 * portent les albums ; la pochette n’y figure pas.
 */
data class Fiche(
    val artiste: String,
    val titre: String,
    val credits: BlocCredits? = null,
    val wikipedia: BlocWikipedia? = null,
    val liens: BlocLiens? = null,
) {
    fun versJson(): JsonObject = buildJsonObject {
        put("format", FORMAT)
        put("artiste", artiste)
        put("titre", titre)
        credits?.let {
            put("credits", it.versJson())
            // Albums are written beside the credits, not inside them. Reading puts them back into
            // the credits, so albums without credits are lost.
            it.albums?.let { al -> put("albums", al.versJson()) }
        }
        wikipedia?.let { put("wikipedia", it.versJson()) }
        liens?.let { put("liens", it.versJson()) }
    }

    /** Fraîcheur propre à un bloc, selon son état et la date de sa dernière mise à jour. */
    fun frais(bloc: BlocFiche?, maintenantS: Long): Boolean {
        val dernier = bloc?.le ?: return false
        val duree = when (bloc.etat) {
            EtatBloc.OK -> DUREE_OK_S
            EtatBloc.INTROUVABLE -> DUREE_INTROUVABLE_S
            else -> DUREE_INDISPONIBLE_S
        }
        // An age from zero up to duree minus one counts as fresh. A date in the future, or an age
        // of exactly duree, does not: an OK block 2592000 s old is stale.
        return maintenantS - dernier in 0 until duree
    }

    /** Lecture tolérante : un autre format → null, jamais de panne. */
    companion object {
        const val DUREE_INDISPONIBLE_S = 600L
        const val DUREE_INTROUVABLE_S = 86400L
        const val DUREE_OK_S = 2592000L
        const val FORMAT = 4

        fun depuisJson(o: JsonObject?): Fiche? {
            o ?: return null
            // Any other format, older ones included, reads as no fiche at all.
            if (entier(o, "format") != FORMAT.toLong()) return null
            return Fiche(
                artiste = chaineN(o, "artiste") ?: "",
                titre = chaineN(o, "titre") ?: "",
                credits = BlocCredits.depuisJson(objet(o["credits"]))
                    ?.copy(albums = Albums.depuisJson(objet(o["albums"]))),
                wikipedia = BlocWikipedia.depuisJson(objet(o["wikipedia"])),
                liens = BlocLiens.depuisJson(objet(o["liens"])),
            )
        }

        fun lire(texte: String): Fiche? = depuisJson(objet(analyser(texte)))
    }
}
