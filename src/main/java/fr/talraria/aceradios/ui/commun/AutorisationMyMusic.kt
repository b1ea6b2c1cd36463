package fr.talraria.aceradios.ui.commun

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.core.app.ActivityCompat
import fr.talraria.aceradios.coeur.EtatMyMusic

/**
 * Demande à l'utilisateur l'autorisation de proposer des listes à My Music, et explique
 * pourquoi un choix ne passe pas tant qu'elle manque.
 */
internal object AutorisationMyMusic {
    /** Code de la demande, renvoyé avec son résultat. */
    private const val CODE_DEMANDE = 2870

    /**
     * Demande cette autorisation. Faux si le contexte n'est pas une activité, auquel
     * cas il n'y a nulle part où demander.
     */
    fun demander(c: Context): Boolean {
        val activite = activite(c) ?: return false
        // The answer comes back through the activity's permission-result callback, tagged with
        // CODE_DEMANDE.
        ActivityCompat.requestPermissions(activite, arrayOf("fr.talraria.acemymusic.permission.PROPOSER_LISTES"), CODE_DEMANDE)
        return true
    }

    /**
     * Dit pourquoi le choix ne passerait pas, et propose d'autoriser si la demande est
     * encore possible.
     */
    fun signaler(c: Context, etat: EtatMyMusic, but: String) {
        // A null reason means the choice would pass, so nothing is shown and no request is made.
        val n = etat.refusPour(but) ?: return
        Toast.makeText(c, n, Toast.LENGTH_LONG).show()
        // Asks again only when the state allows a new request. The result of demander is ignored
        // here.
        if (etat.peutDemander) demander(c)
    }

    /** L'activité derrière ce contexte, s'il y en a une. */
    private fun activite(context: Context): Activity? {
        var c: Context? = context
        // Walks down the chain of wrappers until an Activity is found. The loop stops at the first
        // base context that is not a ContextWrapper, so an application or service context gives
        // null.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

}
