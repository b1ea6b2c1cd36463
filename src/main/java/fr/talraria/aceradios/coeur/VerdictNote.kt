package fr.talraria.aceradios.coeur

/**
 * Verdict d'une note de qualité, déduit de la clé serveur ou, à défaut, de la lettre A–E.
 */
enum class VerdictNote(val cle: String, val libelle: String, val couleur: Long) {
    /**
     * cle must match the server string exactly, because depuisCle compares with case-sensitive
     * equality.
     */
    BONNES_PRATIQUES("bonnes-pratiques", "Bonnes pratiques", 0xFF1E6B35),
    STANDARDS("standards", "Ne respecte pas les standards", 0xFFA8510A),
    BATONS("batons", "Met des bâtons dans les roues", 0xFFA1262B);

    /**
     * The server key takes precedence over the letter, which is used only when the key is absent
     * or unknown; a null note gives null.
     */
    companion object {
        /** Verdict depuis la lettre A–E. Inconnue → null. */
        fun depuisLettre(lettre: String?): VerdictNote? =
            when (lettre) {
                "A", "B" -> BONNES_PRATIQUES
                "C", "D" -> STANDARDS
                "E" -> BATONS
                else -> null
            }

        /** Verdict depuis la clé serveur. Inconnue → null. */
        fun depuisCle(cle: String?): VerdictNote? =
            entries.firstOrNull { it.cle == cle }

        /** Verdict depuis la clé serveur (avec repli sur la lettre). Inconnu → null (on cache). */
        fun de(note: NoteStation?): VerdictNote? =
            depuisCle(note?.verdict) ?: depuisLettre(note?.lettre)
    }
}
