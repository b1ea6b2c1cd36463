package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/** Un relevé de ce que la radio diffusait à un instant donné, avec la méthode qui a fourni l'info. */
@Serializable
data class ReleveTitre(
    val cle: String,
    val station: String,
    /** Code de la méthode ayant fourni l'info (code d'une Methode, ou PRECHARGE / PARTAGE). */
    val methode: String,
    /** Précision sur la source, facultative. */
    val detail: String? = null,
    /** La chaîne brute reçue de la source. */
    val brut: String,
    val artiste: String,
    val titre: String,
    /** Moment du relevé. */
    val le: Long,
    /** Score de confiance si la méthode le donne. */
    val score: Int? = null,
) {
    /**
     * libelle returns any unknown methode code unchanged rather than failing.
     */
    companion object {
        // Codes techniques hors Methode.
        const val PRECHARGE = "precharge"
        const val PARTAGE = "partage"

        /** Libellé lisible de la méthode. */
        fun libelle(releve: ReleveTitre): String = when (releve.methode) {
            Methode.ICY.code -> "Flux ICY (Icecast, Shoutcast)"
            Methode.ID3.code -> "Flux HLS (tags ID3)"
            Methode.API.code -> "Page de la station (API de titres)"
            // Only this label shows detail and score, each skipped when null; detail "abc" with
            // score 80 gives "Reconnaissance du son : abc · score 80".
            Methode.RECONNU.code -> "Reconnaissance du son" +
                (releve.detail?.let { " : $it" } ?: "") +
                (releve.score?.let { " · score $it" } ?: "")
            Methode.NRJAUDIO.code -> "Lecteur public du groupe NRJ (liste des titres de la station écoutée)"
            Methode.COLLECTE.code -> "Relevé périodique des favoris"
            // These branches come after every Methode code, so a Methode sharing one of these
            // strings would get its own label instead.
            PRECHARGE -> "Préchargement (page de la station)"
            PARTAGE -> "Partage reçu (Google, Shazam…)"
            else -> releve.methode
        }
    }
}
