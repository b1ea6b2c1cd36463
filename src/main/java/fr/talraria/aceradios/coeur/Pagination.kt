package fr.talraria.aceradios.coeur

/**
 * Pagination des mosaïques du mur, par pages de [PAGE] cases.
 * `pages` compte les pages affichées. On n'affiche jamais plus que le total
 * disponible.
 */
object Pagination {
    const val PAGE = 50

    /**
     * Fewer than one page still counts as one, and a negative total gives 0. Example: total 120,
     * two pages gives 100.
     */
    fun visibles(total: Int, pages: Int, page: Int = PAGE): Int =
        minOf(total, page * pages.coerceAtLeast(1)).coerceAtLeast(0)

    /**
     * The end index never exceeds l.size, so subList stays in range.
     */
    fun <T> page(l: List<T>, pages: Int, page: Int = PAGE): List<T> =
        l.subList(0, visibles(l.size, pages, page))

    fun restants(total: Int, pages: Int, page: Int = PAGE): Int =
        total - visibles(total, pages, page)

    /** Libellé « Afficher plus » avec le nombre de titres restants. */
    fun libelle(total: Int, pages: Int, page: Int = PAGE): String {
        val r = restants(total, pages, page)
        // Example: 120 titles, two pages shown: 20 remain, giving "Afficher plus (20 sur 20
        // restants)".
        return "Afficher plus (${minOf(r, page)} sur $r restant${if (r > 1) "s" else ""})"
    }

    /**
     * Vrai quand il reste des cases à charger et que la dernière case vue est
     * à moins de [marge] cases de la fin des cases montrées.
     */
    fun aCharger(dernier: Int, montres: Int, total: Int, marge: Int = 10): Boolean =
        montres < total && dernier >= montres - marge
}
