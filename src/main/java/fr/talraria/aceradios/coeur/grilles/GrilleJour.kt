package fr.talraria.aceradios.coeur.grilles

import java.time.LocalDate

/** Calcul brut de l'écran « Grille du jour ». */
object GrilleJour {
    const val JOURS_PRECEDENTS = 7

    /** Les jours proposés : aujourd'hui puis les N jours précédents. */
    fun joursProposes(aujourdhui: LocalDate, precedents: Int = JOURS_PRECEDENTS): List<LocalDate> =
        (0..precedents).map { aujourdhui.minusDays(it.toLong()) }

    /**
     * Programmes du jour : mémoire comme vérité pour le passé/présent,
     * type étendu aux créneaux encore devant (le futur jamais dans la
     * mémoire). Sans grille type appliquée: la mémoire telle quelle.
     */
    fun programmes(
        semaine: Map<String, JourType>?,
        ecoutees: List<EmissionEcoutee>,
        jour: LocalDate,
    ): List<ProgrammeJour> {
        // Day bounds are Paris midnights, so a clock-change day spans 23 or 25 hours.
        val deb = GrillesProgrammes.instantParis(jour, 0, 0)
        val fin = GrillesProgrammes.instantParis(jour.plusDays(1), 0, 0)
        // The overlap test keeps programmes crossing midnight; entries sharing a start collapse to
        // the last one.
        val memoire = ecoutees.filter { it.debut < fin && it.fin > deb }.associateBy { it.debut }
        val type = if (semaine.isNullOrEmpty()) emptyList()
        else SemaineType.occurrences(semaine, jour).filter { it.fin > deb && it.debut < fin }

        val fromType = type.map { d ->
            val e = memoire[d.debut]
            // The listened entry wins for times and title, and the type only fills a missing host,
            // image or link.
            if (e != null) {
                ProgrammeJour(
                    e.debut, e.fin, e.titre,
                    e.animateur ?: d.animateur,
                    e.image ?: d.image,
                    e.lien ?: d.lien,
                    true,
                )
            } else {
                ProgrammeJour(d.debut, d.fin, d.titre, d.animateur, d.image, d.lien)
            }
        }
        val debutsType = type.map { it.debut }.toSet()
        // Listened entries whose start matches no type slot are kept as they are, so nothing heard
        // is lost.
        val finCouvert = memoire.values.filter { it.debut !in debutsType }.map { e ->
            ProgrammeJour(e.debut, e.fin, e.titre, e.animateur, e.image, e.lien, true)
        }
        return (fromType + finCouvert).sortedBy { it.debut }
    }

    /** Horaire « début–fin » d'un programme. */
    fun horaire(p: ProgrammeJour): String = AffichageGrille.horaire(p.debut, p.fin)
}
