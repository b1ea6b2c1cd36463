package fr.talraria.aceradios.lecture

import android.os.SystemClock

/**
 * Derniers gestes de l'utilisateur (écran, boutons média, commandes de la session), en
 * [SystemClock.elapsedRealtime] comme l'allumage de l'écran ; null tant qu'aucun n'a eu lieu.
 * Le préchargement s'en sert pour ne travailler que pour un auditeur présent.
 */
object GestesUtilisateur {
    @Volatile var dernierGesteMs: Long? = null
        private set

    @Volatile var dernierSuivantMs: Long? = null
        private set

    /** Un geste quelconque. */
    fun noter() {
        dernierGesteMs = SystemClock.elapsedRealtime()
    }

    /** Un appui sur « suivant », qui compte aussi comme geste. */
    fun noterSuivant() {
        noter()
        dernierSuivantMs = dernierGesteMs
    }
}
