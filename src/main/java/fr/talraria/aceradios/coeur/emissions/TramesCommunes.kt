package fr.talraria.aceradios.coeur.emissions

// Croisement des empreintes d'un épisode avec sa signature catalogue : les ancres communes
// (indice dans la signature, indice dans l'épisode) délimitent les plages insérées.
object TramesCommunes {
    // Trame clé : ses `bits` bits à partir du 40e sont nuls.
    fun cle(h: Long, bits: Int): Boolean =
        ((h shr 40) and ((1L shl bits) - 1)) == 0L

    // Identifiant de trame : les 32 bits bas du hachage.
    fun ident(h: Long): Long = h and 0xFFFFFFFFL

    // Ancres de la signature retrouvées une seule fois parmi les trames clés de l'épisode.
    private fun paires(sig: SignatureTrames, trames: LongArray): List<Pair<Int, Int>> {
        val doublons = HashSet<Long>()
        val index = HashMap<Long, Int>()
        for (i in trames.indices) {
            if (!cle(trames[i], sig.bits)) continue
            val id = ident(trames[i])
            // put returns the previous position, so a non-null result marks an identifier seen
            // twice. Such identifiers never become anchors.
            if (index.put(id, i) != null) doublons.add(id)
        }
        val res = ArrayList<Pair<Int, Int>>()
        for ((seq, id) in sig.ancres) {
            val j = index[id] ?: continue
            if (id in doublons) continue
            res.add(seq to j)
        }
        return res
    }

    // Plus longue sous-suite strictement croissante sur le second indice (tri patience, O(n log n)).
    internal fun sousSuite(paires: List<Pair<Int, Int>>): List<Pair<Int, Int>> {
        val hauts = ArrayList<Int>()      // second de l'ancre, strictement croissant
        val tete = ArrayList<Int>()       // indice de la paire en tête de chaque pile
        val prec = IntArray(paires.size) { -1 }
        for ((i, p) in paires.withIndex()) {
            var a = 0; var b = hauts.size
            // Finds the first pile whose top is >= p.second. With tops [3,7,9], the value 7 lands
            // on pile 1, so equal values never extend a chain.
            while (a < b) { val m = (a + b) ushr 1; if (hauts[m] < p.second) a = m + 1 else b = m }
            if (a == hauts.size) { hauts.add(p.second); tete.add(i) }
            else { hauts[a] = p.second; tete[a] = i }
            prec[i] = if (a > 0) tete[a - 1] else -1
        }
        val res = ArrayList<Pair<Int, Int>>()
        var k = if (tete.isEmpty()) -1 else tete.last()
        while (k != -1) { res.add(paires[k]); k = prec[k] }
        return res.reversed()
    }

    // Longueur des motifs de tête et de queue de la signature, en trames.
    const val BORD = 12

    // Position de l'unique occurrence du motif dans les identifiants, null si absent ou répété.
    private fun unique(ids: LongArray, motif: List<Long>): Int? {
        var trouve: Int? = null
        // A motif longer than ids leaves this range empty, giving null.
        for (start in 0..ids.size - motif.size) {
            var ok = ids[start] == motif[0]
            for (k in 1 until motif.size) if (ids[start + k] != motif[k]) { ok = false; break }
            if (ok) { if (trouve != null) return null; trouve = start }
        }
        return trouve
    }

    private fun avecBords(sig: SignatureTrames, ids: LongArray,
                          ancres: List<Pair<Int, Int>>): List<Pair<Int, Int>> {
        var res = ancres
        // Tête : ancrée au rang 0 si elle ne suit pas la première ancre.
        unique(ids, sig.tete)?.let { i ->
            if (res.isEmpty() || i <= res.first().second) {
                // The head is set to rank 0 at frame i. Anchors at or before i, and any at rank 0,
                // are dropped to keep both indices increasing.
                res = listOf(0 to i) + res.filter { it.second > i && it.first > 0 }
            }
        }
        // Queue : ancrée au dernier rang si elle ne précède pas la dernière ancre.
        unique(ids, sig.queue)?.let { i ->
            val fin = i + BORD - 1            // dernière trame de la prise
            if (fin < ids.size && (res.isEmpty() || fin >= res.last().second)) {
                // The tail's last frame takes the last signature rank, replacing anchors at or
                // after it.
                res = res.filter { it.second < fin } + (sig.total - 1 to fin)
            }
        }
        return res
    }

    /**
     * Bounds are in µs. Integer division truncates to whole ms.
     */
    private fun insertionsMs(ls: LongArray, i: Int, j: Int) = (ls[j] - ls[i]) / 1000

    // Plage entre les trames i et j, retenue si sa durée en ms est dans [minMs, maxMs].
    private fun insertionsPlage(ls: LongArray, minMs: Long, maxMs: Long,
                                i: Int, j: Int, bord: Boolean,
                                age: Long = insertionsMs(ls, i, j)
    ): PlageTrames? {
        val plage = PlageTrames(ls[i] / 1000, ls[j] / 1000, bord)
        return if (age in minMs..maxMs) plage else null
    }

    private fun insertions(seq: List<Pair<Int, Int>>, total: Int, n: Int,
                           ls: LongArray, minMs: Long, maxMs: Long
    ): List<PlageTrames>? {
        val res = ArrayList<PlageTrames>()
        if (seq.isNotEmpty() && seq[0].first == 0 && seq[0].second > 0)
            insertionsPlage(ls, minMs, maxMs, 0, seq[0].second, bord = true)?.let(res::add)
        for (k in 0 until seq.size - 1) {
            val (s1, e1) = seq[k]; val (s2, e2) = seq[k + 1]
            // This counts the extra episode frames between two anchors: anchors (10,20) then
            // (15,40) give 20 - 5 = 15. If the episode has fewer frames than the signature here,
            // the whole result is null.
            val missing = (e2 - e1) - (s2 - s1)
            if (missing < 0) return null
            if (missing > 0) {
                val a = e2 - missing
                val b = e1 + 1 + missing
                if (a < b) insertionsPlage(ls, minMs, maxMs, a, b, bord = false,
                    age = insertionsMs(ls, a, e2))?.let(res::add)
            }
        }
        val dernier = seq.lastOrNull()
        if (dernier != null && dernier.first == total - 1 && n - 1 - dernier.second > 0)
            // j = n reads the end bound of the last frame, which is valid because ls holds n+1
            // entries.
            insertionsPlage(ls, minMs, maxMs, dernier.second + 1, n, bord = true)?.let(res::add)
        return res
    }

    // Bornes par défaut de la durée d'une plage, en ms.
    const val MIN_MS = 3000L
    const val MAX_MS = 300000L

    // Part minimale des ancres de la signature retrouvées dans l'épisode.
    const val COUVERTURE_MIN = 0.85

    // null : pas de signature, bornes incohérentes, couverture insuffisante ou ancres
    // incohérentes ; liste vide : aucune insertion retenue.
    fun plages(sig: SignatureTrames?, trames: LongArray, debutsUs: LongArray,
               minMs: Long = MIN_MS, maxMs: Long = MAX_MS): List<PlageTrames>? {
        // debutsUs must hold one more bound than there are frames, as TramesFichier.debutsUs
        // returns.
        if (sig == null || debutsUs.size != trames.size + 1) return null
        val ids = LongArray(trames.size) { ident(trames[it]) }
        val ancres = sousSuite(paires(sig, trames)).takeIf {
            // Coverage counts ordered anchors before the head and tail are added. With 100
            // anchors, 85 passes and 84 fails.
            sig.ancres.isNotEmpty() && it.size.toDouble() / sig.ancres.size >= COUVERTURE_MIN
        } ?: return null
        return insertions(avecBords(sig, ids, ancres), sig.total, trames.size,
            debutsUs, minMs, maxMs)
    }
}
