package fr.talraria.aceradios.reseau

import java.io.IOException

/**
 * Erreur HTTP du serveur Radio FG, dont le code est porté par l'exception.
 */
class ErreurFluxMetas(val code: Int) : IOException("Radio FG : HTTP $code")
