package fr.talraria.aceradios.donnees

import android.content.Context
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.ControleurDemarrage
import fr.talraria.aceradios.coeur.DrapeauDemarrage
import fr.talraria.aceradios.coeur.EtapeDemarrage
import fr.talraria.aceradios.coeur.ReponseCompte
import fr.talraria.aceradios.coeur.SituationDemarrage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * État du parcours de démarrage et accès à la réponse au questionnaire de
 * compte. [visible] pilote l'affichage du parcours.
 * [terminer] clôture le parcours.
 * [relancer] ré-affiche le parcours depuis l'étape des radios.
 * [rappelerCompte] ré-affiche le parcours à l'étape d'enrôlement.
 * [noterReponseCompte] et [reponseCompte] relaient vers les préférences locales.
 */
class DepotDemarrage(
    contexte: Context,
    situation: () -> SituationDemarrage,
) {
    /**
     * Stored under FAIT; an absent key reads as false, so a fresh install counts as not done.
     */
    private val preferences =
        contexte.getSharedPreferences("demarrage", Context.MODE_PRIVATE)

    private val controleur = ControleurDemarrage(
        object : DrapeauDemarrage {
            override var fait: Boolean
                get() = preferences.getBoolean(FAIT, false)
                set(valeur) = preferences.edit { putBoolean(FAIT, valeur) }
        },
        situation,
    )

    /**
     * Computed once at construction; afterwards only terminer, relancer and rappelerCompte change
     * it.
     */
    private val _visible = MutableStateFlow(controleur.aOuverture())

    /** Visible jusqu'à [terminer]. */
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    var depart: EtapeDemarrage = EtapeDemarrage.RADIOS
        private set

    fun terminer() {
        controleur.terminer()
        // Reset so a later showing starts at the radios step unless rappelerCompte picks
        // enrolment.
        depart = EtapeDemarrage.RADIOS
        _visible.value = false
    }

    fun relancer() {
        depart = EtapeDemarrage.RADIOS
        _visible.value = true
    }

    fun rappelerCompte() {
        // The step is set before visibility, so anything reacting to visible already reads the new
        // start.
        depart = EtapeDemarrage.ENROLEMENT
        _visible.value = true
    }

    companion object {
        const val FAIT = "fait"

        const val REPONSE_COMPTE = "compte_reponse"
        const val REPONSE_COMPTE_LE = "compte_le"
    }

    /**
     * The time is in seconds, not milliseconds; both keys are written in one edit.
     */
    fun noterReponseCompte(r: ReponseCompte, maintenantS: Long = System.currentTimeMillis() / 1000) {
        preferences.edit {
            putString(REPONSE_COMPTE, r.name)
            putLong(REPONSE_COMPTE_LE, maintenantS)
        }
    }

    /**
     * An absent or unrecognised stored name gives null instead of throwing.
     */
    fun reponseCompte(): ReponseCompte? =
        preferences.getString(REPONSE_COMPTE, null)?.let { s -> ReponseCompte.entries.firstOrNull { it.name == s } }

}
