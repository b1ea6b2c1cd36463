package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * La fiche Wikipédia d'une fiche, avec la licence de son texte ([licence] et
 * [licenceUrl]). Le contenu n'est écrit que lorsque l'état vaut OK.
 */
public data class BlocWikipedia(
    override val etat: EtatBloc,
    override val raison: String? = null,
    public val sujet: String? = null,
    public val langue: String? = null,
    public val titre: String? = null,
    public val resume: String? = null,
    public val url: String? = null,
    public val licence: String = "CC BY-SA 4.0",
    public val licenceUrl: String = "https://creativecommons.org/licenses/by-sa/4.0/deed.fr",
    override val le: Long? = null,
) : BlocFiche {

    override fun versJson(): JsonObject = buildJsonObject {
        put("etat", etat.code)
        // The reason is written whatever the state, unlike the content below.
        raison?.let { put("raison", it) }
        // Content is written only for OK. For other states it is lost, so reading back gives nulls
        // and the default licence.
        if (etat == EtatBloc.OK) {
            // Null fields are written as JSON null, not left out.
            put("sujet", sujet)
            put("langue", langue)
            put("titre", titre)
            put("resume", resume)
            put("url", url)
            put("licence", licence)
            put("licence_url", licenceUrl)
        }
        le?.let { put("le", it) }
    }

    /**
     * These fallback licence values must match the constructor defaults, or a block without a
     * licence would read back differently.
     */
    public companion object {
        /** La lecture du fichier en cache : `null` sur un état inconnu ; sans licence
         * lue, celle par défaut est reprise. */
        public fun depuisJson(o: JsonObject?): BlocWikipedia? { return BlocWikipedia(
            etat = EtatBloc.de(o.chaineN("etat")) ?: return null,
            raison = o.chaineN("raison"),
            sujet = o.chaineN("sujet"),
            langue = o.chaineN("langue"),
            titre = o.chaineN("titre"),
            resume = o.chaineN("resume"),
            url = o.chaineN("url"),
            licence = o.chaineN("licence") ?: "CC BY-SA 4.0",
            licenceUrl = o.chaineN("licence_url")
                ?: "https://creativecommons.org/licenses/by-sa/4.0/deed.fr",
            le = o.entier("le"),
        ) }
    }
}
