package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneId

/** Filtres appliqués à l'historique. */
data class FiltreHistorique(
    val station: String? = null,
    val periode: PeriodeHistorique = PeriodeHistorique.SEPT_JOURS,
    val aimesSeulement: Boolean = false,
    val recherche: String = "",
) {
    /** Motif LIKE avec caractères génériques échappés, sur les mots de la recherche ; "%" sans mot. */
    fun motif(): String {
        val mots = Recherche.mots(recherche)
        if (mots.isEmpty()) return "%"
        // Backslash is escaped first so the escapes added for % and _ are not doubled; words are
        // joined by %, so "a b" gives "%a%b%" and matches a, then b, in order.
        return "%" + mots.joinToString("%") { m ->
            m.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        } + "%"
    }

    /** Borne basse (secondes) selon la période, à partir de « maintenant » et du fuseau ; 0 sans limite. */
    fun depuis(maintenantS: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        // A period with no day count means no lower bound.
        val jours = periode.jours ?: return 0L
        // Counts back whole calendar days to local midnight: seven days from a Wednesday afternoon
        // starts at midnight on the previous Wednesday.
        return Instant.ofEpochSecond(maintenantS).atZone(zone).toLocalDate()
            .minusDays(jours.toLong()).atStartOfDay(zone).toEpochSecond()
    }
}
