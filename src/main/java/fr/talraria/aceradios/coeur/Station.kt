package fr.talraria.aceradios.coeur

/**
 * Station d'écoute en direct.
 */
data class Station(
    val id: String,
    val nom: String,
    val groupe: String,
    val type: String = "webradio",
    val resume: String = "",
    val logo: String? = null,
    val muette: Boolean = false,
    val communautaire: Boolean = false,
    val prerollS: Int? = null,
    val lienAndroid: String? = null,
    val lecture: String? = null,
    val signaleeMuette: Boolean = false,
    val flux: String? = null,
    val stable: Boolean = false,
    val rfId: Int? = null,
    val lagSite: String? = null,
    val idplayer: String? = null,
    val fgIdMds: String? = null,
    val scoopId: Int? = null,
    val source: String? = null,
    val slug: String? = null,
    val site: String? = null,
    val note: NoteStation? = null,
    /** Referer exigé par le flux. */
    val referer: String? = null,
    /** Null = station disponible ; renseigné = la station est indisponible, et le texte en
     *  dit le pourquoi (voir [Indisponibilite]). */
    val indisponible: Indisponibilite? = null,
) {
    /**
     * Exact, case-sensitive match, so the default type "webradio" is never direct.
     */
    val estDirect: Boolean get() = type == "direct"

    /** Disponible tant qu'aucune indisponibilité n'est renseignée. */
    val disponible: Boolean get() = indisponible == null

    /** Pourquoi elle ne l'est pas, tel qu'on l'affiche ; null si elle est disponible. */
    val explication: String? get() = indisponible?.texte

    /** Vrai quand l'indisponibilité est incertaine : l'écoute peut alors être tentée. */
    val essayable: Boolean get() = indisponible?.incertaine == true

    /**
     * Extrait un flux direct d'un lienAndroid "intent://" (sous-chaîne « host », déclarée
     * https dans le fragment ; sinon null). Un lien qui n'est pas un intent est normalisé tel quel.
     */
    fun fluxDepuisLien(): String? {
        val lien = lienAndroid ?: return null
        // Lien direct : l'URL est l'adresse du flux → normalisation https.
        if (!lien.startsWith("intent://")) return urlHttpsSure(lien)
        val after = lien.removePrefix("intent://").substringBefore("#Intent")
        // Searches the whole link, not only the fragment. Only lowercase letters match, and a
        // missing scheme counts as https.
        val scheme = Regex(";scheme=([a-z]+);").find(lien)?.groupValues?.get(1) ?: "https"
        // Other schemes, http included, yield null rather than being upgraded, unlike plain links,
        // which are passed to urlHttpsSure.
        if (scheme != "https") return null // seul https est accepté
        return urlHttpsSure("https://$after")
    }
}
