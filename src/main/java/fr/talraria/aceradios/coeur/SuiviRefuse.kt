package fr.talraria.aceradios.coeur

/** Le refus de suivi d'un appareil à l'autre : un code, un message, et la pause qu'il demande. */
object SuiviRefuse {

    /**
     * 402 is the HTTP Payment Required status; est matches only this exact code.
     */
    const val CODE = 402

    const val MESSAGE = "Suivi d'un appareil à l'autre : non actif sur ce compte"

    /** Un jour. */
    const val PAUSE_MS = 24L * 3600L * 1000L

    /** L'écriteau, si le suivi est refusé ou absent de l'abonnement. */
    fun libelle(refuse: Boolean, abonnement: Abonnement?): String? =
        if (refuse || abonnement?.suivi == false) MESSAGE else null

    fun est(code: Int): Boolean = code == CODE

    /** Pas avant ce moment-là. */
    fun pasAvant(maintenantMs: Long): Long = maintenantMs + PAUSE_MS
}
