package fr.talraria.aceradios.coeur.emissions

/**
 * Détecte les horodatages d'un texte, pour le scinder en segments cliquables. Les secondes
 * doivent rester sous 60, et les minutes aussi quand les heures sont données.
 */
object Horodatages {
    private val MOTIF = Regex("")

    /**
     * Tous les horodatages du [texte], dans l'ordre. Les groupes 1 et 5 ne restent dans la plage
     * que s'ils sont présents tous les deux ; seul, l'un d'eux en est exclu.
     */
    fun reperer(texte: String): List<Horodatage> = MOTIF.findAll(texte).mapNotNull { m ->
        val h = m.groupValues[2].toLongOrNull() ?: 0L
        val mm = m.groupValues[3].toLong()
        val ss = m.groupValues[4].toLong()
        if (ss >= 60 || (m.groupValues[2].isNotEmpty() && mm >= 60)) null else {
            val croche = m.groupValues[1].isNotEmpty() && m.groupValues[5].isNotEmpty()
            val gauche = m.range.first + if (m.groupValues[1].isNotEmpty() && !croche) 1 else 0
            val droite = m.range.last + 1 - if (m.groupValues[5].isNotEmpty() && !croche) 1 else 0
            Horodatage(gauche, droite, ((h * 60 + mm) * 60 + ss) * 1000)
        }
    }.toList()

    /**
     * Action pour un horodatage à [ms] : *aucune* si la durée est inconnue ou dépassée, sinon y
     * aller pendant la lecture, ou le proposer.
     */
    fun action(ms: Long, dureeMs: Long?, enCours: Boolean): ActionHorodatage = when {
        dureeMs == null || dureeMs <= 0L || ms >= dureeMs -> ActionHorodatage.AUCUNE
        enCours -> ActionHorodatage.ALLER
        else -> ActionHorodatage.PROPOSER
    }
}
