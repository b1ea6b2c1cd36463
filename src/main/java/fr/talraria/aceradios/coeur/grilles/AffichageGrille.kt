package fr.talraria.aceradios.coeur.grilles

/**
 * Mise en forme de la grille pour l'affichage : libellés « Titre · Animateur · 15 h – 17 h »
 * et décision d'affichage selon la nature.
 */
object AffichageGrille {
    private val SEP = " \u00b7 "   // séparateur
    private val TIR = " \u2013 "   // tiret demi-cadratin (plage horaire)

    /** Libellé d'une émission à partir de ses champs (heures en "HH:mm" ou ISO). */
    fun libelle(titre: String?, animateur: String?, debut: String?, fin: String?): String {
        // No title means an empty label, whatever animateur and times hold.
        if (titre.isNullOrEmpty()) return ""
        val parties = mutableListOf(titre)
        if (!animateur.isNullOrEmpty()) parties.add(animateur)
        val d = heure(versHhmm(debut.orEmpty()))
        val f = heure(versHhmm(fin.orEmpty()))
        // Both ends must be readable; one missing end drops the whole range.
        if (d.isNotEmpty() && f.isNotEmpty()) parties.add(d + TIR + f)
        return parties.joinToString(SEP)
    }

    /** Libellé d'une émission [Diffusion]. */
    fun libelle(d: Diffusion): String = libelle(d.titre, d.animateur, hhmm(d.debut), hhmm(d.fin))

    /** Plage horaire seule d'une émission : « 15 h – 17 h 30 » (vide si une heure manque). */
    fun horaire(debut: Long, fin: Long): String {
        val d = heure(hhmm(debut))
        val f = heure(hhmm(fin))
        return if (d.isNotEmpty() && f.isNotEmpty()) d + TIR + f else ""
    }

    /** "HH:mm" → "15 h" (heure entière) ou "15 h 30" ; vide si l'heure est illisible. */
    fun heure(hhmm: String?): String {
        val (h, m) = ExtractionsGrilles.hm(hhmm) ?: return ""
        // Minutes are zero-padded: 15 and 5 give "15 h 05".
        return if (m == 0) "$h h" else String.format("$h h %02d", m)
    }

    /**
     * Décide l'affichage d'un créneau selon sa nature ; [table] fournit le seuil d'absence de titres.
     */
    fun affichage(
        nature: String?,
        titreMusical: Boolean,
        depuisTitreS: Long?,
        table: TableGrilles = GrillesProgrammes.TABLE,
    ): Affichage {
        // Only "parlee" and "mixte" are shown; null or other natures hide the slot.
        if (nature != "parlee" && nature != "mixte") return Affichage(false, false)
        // A musical title playing hides even a "parlee" slot.
        if (titreMusical) return Affichage(false, false)
        // A "mixte" slot becomes spoken once seconds since the last title reach the threshold; a
        // null delay keeps it non-spoken.
        val parlee = nature == "parlee" || (depuisTitreS != null && depuisTitreS >= table.absenceTitresS)
        return Affichage(true, parlee)
    }

    private fun hhmm(instant: Long): String {
        val t = GrillesProgrammes.local(instant)
        return SemaineType.hhmm(t.hour, t.minute)
    }

    // Une heure ISO (contenant 'T') est convertie en "HH:mm" local ; sinon l'entrée passe inchangée.
    private fun versHhmm(s: String): String =
        if ('T' in s) GrillesProgrammes.epoch(s)?.let { hhmm(it) } ?: s else s
}
