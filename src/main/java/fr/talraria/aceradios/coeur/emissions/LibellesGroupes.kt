package fr.talraria.aceradios.coeur.emissions

/** Les libellés des groupes d'émissions. */
object LibellesGroupes {
    fun mode(m: ModeGroupe) = when (m) {
        ModeGroupe.DERNIER -> "Le dernier épisode de toutes les émissions"
        ModeGroupe.TOUS -> "Tous les épisodes, du plus ancien au plus récent, chacun une seule fois"
    }

    /** Le nombre d'émissions du groupe et ce qui reste à écouter. */
    fun detail(g: GroupeEmissions, restants: Int): String {
        // Only 0 and 1 get their own wording. Any other count, including negatives, uses the
        // plural.
        val etat = when {
            restants == 0 -> "rien à écouter"
            restants == 1 -> "1 épisode à écouter"
            else -> "$restants épisodes à écouter"
        }
        // "émissions" is always plural, whatever the member count.
        return "${g.membres.size} émissions, $etat"
    }

    /** Le nombre d'émissions suivi de leurs noms. */
    fun membres(noms: List<String>): String =
        "${noms.size} émissions : ${noms.joinToString(", ")}"

    /** Les groupes où figure aussi l'émission. */
    fun aussiDans(noms: List<String>): String = "Aussi dans : ${noms.joinToString(", ")}"

    /** Le nom proposé pour un groupe : les deux premiers noms, « … » derrière s'il y en a d'autres. */
    fun nomParDefaut(noms: List<String>): String {
        // ["A", "B", "C"] gives "A + B…". A single name stands alone, and an empty list gives "".
        val debut = noms.take(2).joinToString(" + ")
        return if (noms.size > 2) "$debut…" else debut
    }
}
