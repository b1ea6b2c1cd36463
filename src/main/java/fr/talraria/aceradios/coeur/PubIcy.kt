package fr.talraria.aceradios.coeur

/**
 * Reconnaît, depuis les métadonnées ICY d'un flux, qu'une publicité est diffusée.
 */
object PubIcy {

    /**
     * `true` si les métadonnées annoncent une publicité, ou si le titre diffusé vaut `AD`.
     */
    fun estPub(streamTitle: String?, brut: String?): Boolean {
        // Checked first, so an ad flagged in the raw metadata wins whatever the title says.
        if (AnalyseIcy.estPublicite(brut)) return true

        // A given streamTitle wins over one parsed from brut; no title at all gives false.
        val titre = streamTitle ?: brut?.let { AnalyseIcy.streamTitle(it) }
        return titre?.trim().equals("AD", ignoreCase = true)
    }

    /**
     * Le créneau déclaré par la régie (`durationMilliseconds='N'`), en millisecondes, s'il y en a un.
     */
    fun dureeMs(brut: String?): Long? =
        brut?.let { Regex("""durationMilliseconds\s*=\s*'(\d{1,7})'""", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)?.toLongOrNull() }
}
