package fr.talraria.aceradios.coeur.emissions

/** La clé canonique d'un épisode, qui survit à un changement d'id dans le flux. */
object CleEpisode {
    private val PROTOCOLE = Regex("^https?://", RegexOption.IGNORE_CASE)

    /** L'adresse du son, sans protocole ni ancre : http et https donnent la même clé. */
    fun url(e: Episode): String = e.url.trim().replaceFirst(PROTOCOLE, "").substringBefore('#')
}
