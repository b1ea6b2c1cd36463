package fr.talraria.aceradios.coeur

/** Drapeau indiquant si le démarrage a été fait. */
interface DrapeauDemarrage {
    /**
     * Mutable so that callers can record that startup has run.
     */
    var fait: Boolean
}
