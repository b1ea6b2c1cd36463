package fr.talraria.aceradios.coeur

/**
 * Bilan d'un contrôle : combien valent OK, combien posent problème et combien
 * n'ont pas encore été faites.
 */
public data class Bilan(val ok: Int, val problemes: Int, val nonFaites: Int) {
    /**
     * Sum of the three counts: 3 ok, 1 problem and 2 not done give 6.
     */
    public val total: Int
        get() = ok + problemes + nonFaites
}
