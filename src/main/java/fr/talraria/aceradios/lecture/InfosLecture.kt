package fr.talraria.aceradios.lecture

/** Libellés des informations techniques de la lecture. */
object InfosLecture {
    /**
     * Le flux audio retenu : codec, débit, fréquence, canaux et, pour le HLS, le conteneur ;
     * null si rien n'est connu.
     */
    fun flux(mime: String?, codecs: String?, debit: Int, frequence: Int, canaux: Int, mimeItem: String?): String? =
        listOfNotNull(
            codecs?.takeIf { it.isNotBlank() } ?: mime?.substringAfter('/')?.takeIf { it.isNotBlank() },
            debit.takeIf { it > 0 }?.let { "${it / 1000} kbit/s" },
            frequence.takeIf { it > 0 }?.let { "${it / 1000.0} kHz".replace(".0 ", " ") },
            when {
                canaux == 1 -> "mono"
                canaux == 2 -> "stéréo"
                canaux > 2 -> "$canaux canaux"
                else -> null
            },
            mimeItem?.takeIf { it.contains("mpegurl", ignoreCase = true) }?.let { "HLS" },
        ).joinToString(" · ").ifEmpty { null }
}
