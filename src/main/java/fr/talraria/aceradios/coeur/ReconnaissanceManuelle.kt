package fr.talraria.aceradios.coeur

/**
 * Décisions pures de la reconnaissance manuelle : anti-rafale pour ne pas
 * brûler le plafond AudD, détection de titre inconnu, décision globale.
 */
object ReconnaissanceManuelle {

    /** Délai minimal entre deux interrogations (anti-rafale plafond AudD). */
    const val ANTI_RAFALE = 20_000L

    /**
     * « Titre inconnu » pour l'auto-reconnaissance : rien à afficher, titre
     * identique au nom de la station, ou titre sans artiste qui commence par
     * le nom de la station.
     */
    fun titreInconnu(t: Titre?, nomStation: String): Boolean {
        if (t == null || t.titre.isBlank()) return true
        val station = Recherche.normaliser(nomStation)
        val titre = Recherche.normaliser(t.titre)
        val artiste = Recherche.normaliser(t.artiste)
        // The isNotEmpty guard is needed because every title starts with an empty name. Example:
        // no artist, title "Radio X live", station "Radio X" gives true.
        return titre == station || (artiste.isEmpty() && station.isNotEmpty() && titre.startsWith(station))
    }

    /**
     * Décision globale, dans l'ordre : pas de clé → pas d'essai ; publicité en
     * cours ; plafond mensuel ; anti-rafale.
     */
    fun decider(
        maintenantMs: Long,
        dernierAppuiMs: Long?,
        pubEnCours: Boolean,
        restantMois: Int,
        cle: Boolean,
        /** Identification via la base communautaire : ni clé AudD ni plafond mensuel requis. */
        base: Boolean = false,
    ): Decision = when {
        // Checks run in order and the first failure's message wins. The community base skips only
        // the key and monthly cap checks, not the ad or burst checks.
        !cle && !base -> Decision.Refuse("Aucune clé AudD : utilisez Google ou Shazam, ou ajoutez une clé dans les réglages.")
        pubEnCours -> Decision.Refuse("Publicité d'accroche en cours : réessayez à la reprise de la radio.")
        !base && restantMois <= 0 -> Decision.Refuse("Plafond mensuel d'identifications atteint.")
        // Example: a press 15 500 ms ago gives (20000 − 15500) / 1000 = 4 s. The floor of 1 avoids
        // showing "0 s" while under a second remains.
        dernierAppuiMs != null && maintenantMs - dernierAppuiMs < ANTI_RAFALE ->
            Decision.Refuse("Patientez ${((ANTI_RAFALE - (maintenantMs - dernierAppuiMs)) / 1000).coerceAtLeast(1L)} s avant un nouvel essai.")
        else -> Decision.Accepte
    }

    sealed interface Decision {
        data object Accepte : Decision
        data class Refuse(val message: String) : Decision
    }
}
