/*
 * Holds an immutable back stack of screens in which each entry has a Long key. Keys come from
 * prochaineCle, which only increases while the stack lives, so a key is never reused. Every
 * operation returns a new stack, or this when nothing changes. Callers compare the old and new
 * stacks with quitteSommet and oublies to find out which keys went away. enListe and depuisListe
 * save and restore the screens, and keys restart from 0 after a restore.
 */
package fr.talraria.aceradios.coeur

/**
 * Pile de navigation immuable : des [Entree] (écran + clé unique), la racine au fond. Chaque
 * opération rend une nouvelle pile, ou la même instance quand rien ne change. [meme] dit si deux
 * écrans sont le même écran (au paramètre près) : [revenirA] y revient au lieu d'empiler.
 */
class PileEcrans<T> private constructor(
    val entrees: List<Entree<T>>,
    private val meme: (T, T) -> Boolean,
    private val prochaineCle: Long,
) {
    /** Un écran de la pile ; [cle] ne sert qu'à lui, le temps qu'il y reste. */
    data class Entree<T>(val ecran: T, val cle: Long)

    /**
     * Never fails, because every path keeps at least the root entry: revenir refuses to remove it
     * and remplacer always keeps it.
     */
    val sommet: Entree<T> get() = entrees.last()

    /** Vrai à la racine : il n'y a plus où revenir. */
    val auFond: Boolean get() = entrees.size == 1

    /** Ouvre [d] au sommet ; sans effet si le sommet est déjà [d]. */
    fun empiler(d: T): PileEcrans<T> =
        if (sommet.ecran == d) this else PileEcrans(entrees + Entree(d, prochaineCle), meme, prochaineCle + 1)

    /**
     * Revient au dernier écran [meme] que [d] (remplacé par [d] si son paramètre diffère), en
     * écartant ce qui est au-dessus ; l'empile s'il n'est pas dans la pile.
     */
    fun revenirA(d: T): PileEcrans<T> {
        // Searches from the top down, so the nearest matching screen is the one returned to.
        val i = entrees.indexOfLast { meme(it.ecran, d) }
        if (i < 0) return empiler(d)
        // The top is already exactly d, so the same instance is returned.
        if (i == entrees.lastIndex && entrees[i].ecran == d) return this
        val garde = entrees.take(i + 1)
        // The exact screen was found lower in the stack: everything above it is dropped, and it
        // keeps its key.
        if (garde.last().ecran == d) return PileEcrans(garde, meme, prochaineCle)
        // The same screen was found with a different parameter, so it is replaced by d under a
        // fresh key. Example: [A, B(1), C] with prochaineCle 3, then revenirA(B(2)), gives [A,
        // B(2)] where B(2) has key 3.
        return PileEcrans(garde.dropLast(1) + Entree(d, prochaineCle), meme, prochaineCle + 1)
    }

    /**
     * La racine puis [chemin] ; les entrées du début déjà en place gardent leur clé. Un premier
     * écran égal à la racine est confondu avec elle.
     */
    fun remplacer(vararg chemin: T): PileEcrans<T> {
        // The root always stays at the bottom, and a leading copy of the root in chemin is dropped
        // so it does not appear twice. Example: root R and remplacer(R, X) give the target [R, X].
        val voulu = listOf(entrees.first().ecran) + chemin.toList().dropWhile { it == entrees.first().ecran }
        var commun = 0
        // Measures the common prefix. Since both lists start with the same root, commun is at
        // least 1.
        while (commun < voulu.size && commun < entrees.size && entrees[commun].ecran == voulu[commun]) commun++
        if (commun == voulu.size && commun == entrees.size) return this
        var cle = prochaineCle
        // Screens after the shared prefix get consecutive fresh keys, and the new stack's counter
        // continues after the last of them.
        val nouvelles = voulu.drop(commun).map { Entree(it, cle++) }
        return PileEcrans(entrees.take(commun) + nouvelles, meme, cle)
    }

    /** La pile sans son sommet ; null à la racine. */
    fun revenir(): PileEcrans<T>? =
        if (auFond) null else PileEcrans(entrees.dropLast(1), meme, prochaineCle)

    /** Passer à [n] quitte-t-il l'écran du sommet ? */
    fun quitteSommet(n: PileEcrans<T>): Boolean = n.sommet.cle != sommet.cle

    /** Clés des entrées de cette pile absentes de [n]. */
    fun oublies(n: PileEcrans<T>): Set<Long> = entrees.map { it.cle }.toSet() - n.entrees.map { it.cle }.toSet()

    /** Les écrans du fond au sommet, codés par [code]. */
    fun enListe(code: (T) -> String): ArrayList<String> = ArrayList(entrees.map { code(it.ecran) })

    companion object {
        // The root gets key 0, so the next key handed out is 1.
        fun <T> nouvelle(racine: T, meme: (T, T) -> Boolean): PileEcrans<T> =
            PileEcrans(listOf(Entree(racine, 0)), meme, 1)

        /**
         * Relit une pile sauvée par [enListe] ; les codes illisibles sont sautés, et la [racine]
         * est remise au fond si la liste ne commence pas par elle.
         */
        fun <T> depuisListe(liste: List<String>, racine: T, depuis: (String) -> T?, meme: (T, T) -> Boolean): PileEcrans<T> {
            // Codes that depuis cannot read are dropped, and the screens around them are kept.
            val lus = liste.mapNotNull(depuis)
            // The root is detected with meme, so a saved first screen that matches the root with a
            // different parameter stays at the bottom in place of racine.
            val ecrans = if (lus.isNotEmpty() && meme(lus.first(), racine)) lus else listOf(racine) + lus
            // Keys are renumbered 0 to n−1 and the counter resumes at n, so keys from before the
            // save are not preserved.
            return PileEcrans(ecrans.mapIndexed { i, e -> Entree(e, i.toLong()) }, meme, ecrans.size.toLong())
        }
    }
}
