package fr.talraria.aceradios.coeur.emissions

/**
 * Regroupe les exemplaires qui sont des COPIES du même épisode, publiées par des émissions
 * différentes.
 *
 * Sans ce regroupement, ces copies s’affichent comme autant d’épisodes distincts. Montrer UNE
 * ligne par grappe n’affirme pas qu’il s’agit du même épisode : on ne le montre qu’une seule fois.
 *
 * Les paires ne sont comparées qu’au sein de seaux partageant une même clé ([cles]), puis réunies
 * par union-find.
 */
object GrappesCopies {

    /**
     * Les grappes de copies parmi [exemplaires].
     *
     * [refus] : les paires que l’utilisateur a séparées ([cleRefus]). Elles ne réunissent pas.
     *
     * Deux épisodes sont rapprochés s’ils sont COPIES selon [CopiesEpisodes.sontCopies] et
     * n’appartiennent pas à la même émission.
     *
     * Chaque exemplaire appartient à exactement une grappe, éventuellement réduite à lui seul.
     * Dans une grappe, les exemplaires sont rangés par [Exemplaire.rang], puis par position.
     * L’ordre des grappes est celui de LEUR PREMIER exemplaire dans la liste entière
     * ([exemplaires]).
     */
    fun grappes(exemplaires: List<Exemplaire>, refus: Set<String> = emptySet()): List<List<Exemplaire>> {
        // parent[i] == i marks a root, so every exemplaire starts as a group of its own.
        val n = exemplaires.size
        val parent = IntArray(n) { it }

        // Ne comparer que les épisodes qui PARTAGENT un seau : on évite de comparer toutes les
        // paires de la liste.
        for (seau in seaux(exemplaires).values) {
            // A pair sharing several keys is compared once per shared bucket. A repeated union
            // finds the same root and changes nothing.
            for (a in seau.indices) for (b in a + 1 until seau.size) {
                val ia = seau[a]
                val ib = seau[b]
                // Grouping is transitive: if A–B and B–C are copies, A and C end up together even
                // when they are not copies, share an emission or were refused as a pair.
                if (copies(exemplaires[ia], exemplaires[ib], refus)) parent[racine(parent, ia)] = racine(parent, ib)
            }
        }

        val parRacine = LinkedHashMap<Int, MutableList<Int>>()
        for (i in exemplaires.indices) parRacine.getOrPut(racine(parent, i)) { mutableListOf() } += i
        // Indices are visited in increasing order, so each group enters the map at its earliest
        // index and the map keeps the groups in that order.
        return parRacine.values
            .map { idx ->
                idx
                    .sortedWith(compareBy({ exemplaires[it].rang }, { it }))
                    .map { exemplaires[it] }
            }
    }

    /**
     * Returns the root of i and halves the path on the way, which mutates parent and shortens
     * later lookups.
     */
    private fun racine(parent: IntArray, i: Int): Int {
        var r = i
        while (parent[r] != r) {
            // Raccourci : chaque nœud visité pointe désormais sur son grand-parent.
            parent[r] = parent[parent[r]]
            r = parent[r]
        }
        return r
    }

    /**
     * Copies l’une de l’autre. JAMAIS deux épisodes d’une même émission.
     */
    private fun copies(a: Exemplaire, b: Exemplaire, refus: Set<String>): Boolean {
        if (a.membre.emission.id == b.membre.emission.id) return false
        if (!CopiesEpisodes.sontCopies(a.episode, b.episode)) return false
        // Écartées par l’utilisateur : sans cela, une question tranchée reviendrait à chaque calcul.
        return cleRefus(a.episode, b.episode) !in refus
    }

    /**
     * Les indices de [exemplaires] regroupés par clé ([cles]), en ne gardant que les seaux qui
     * en contiennent plus d’un.
     */
    private fun seaux(exemplaires: List<Exemplaire>): Map<String, List<Int>> {
        val parCle = HashMap<String, MutableList<Int>>()
        exemplaires.forEachIndexed { i, exemplaire ->
            for (cle in cles(exemplaire.episode)) parCle.getOrPut(cle) { mutableListOf() } += i
        }
        // A bucket with a single index can yield no pair.
        return parCle.filterValues { it.size > 1 }
    }

    /**
     * Clé d’une paire d’épisodes refusée : leurs URL ([CleEpisode.url]) triées, jointes par « | ».
     */
    fun cleRefus(a: Episode, b: Episode): String =
        listOf(CleEpisode.url(a), CleEpisode.url(b)).sorted().joinToString("|")

    /**
     * Les seaux où chercher les copies de [e] : adresse du média, guid, titre normalisé et
     * signature de copie, à égalité.
     */
    internal fun cles(e: Episode): List<String> {
        val ep = e.exemplaire()
        val titre = CopiesEpisodes.normaliserTitre(e.titre)
        // The prefixes keep key kinds apart, so a guid equal to a title never shares its bucket.
        // Null keys are dropped, and an episode with none is compared with nothing.
        return listOfNotNull(
            e.url.let(CopiesEpisodes::adresse)?.takeIf { it.isNotEmpty() }?.let { "a:$it" },
            // Un guid trop court n’identifie pas assez sûrement un épisode.
            ep.guid?.takeIf { it.length >= 13 }?.let { "g:$it" },
            // Un titre trop COURT ou générique n’est pas un indice d’identité : il rapprocherait
            // n’importe quoi.
            titre.takeIf { it.length >= 15 && !CopiesEpisodes.titreGenerique(it) }?.let { "t:$it" },
            e.copie?.let { "c:$it" },
        )
    }
}
