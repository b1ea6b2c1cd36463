package fr.talraria.aceradios.emissions

import android.content.Context
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.emissions.EtatGroupes
import fr.talraria.aceradios.coeur.emissions.GroupeEmissions
import fr.talraria.aceradios.coeur.emissions.GroupesStockage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Dépôt des groupes d'émissions, rangés dans les préférences « emissions ».
 * Toute modification conserve d'abord la version précédente, pour l'annuler.
 */
class DepotGroupes(context: Context) {

    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app reads these preferences.
     */
    private val p = context.getSharedPreferences("emissions", 0)

    /**
     * When nothing is stored yet, lire receives null.
     */
    private val _etat = MutableStateFlow(GroupesStockage.lire(p.getString(CLE, null)))

    /** Les groupes suivis, mis à jour à chaque rapprochement. */
    val etat: StateFlow<EtatGroupes> = _etat.asStateFlow()

    /** Le groupe portant cet identifiant, s'il existe encore. */
    fun groupe(id: String): GroupeEmissions? = _etat.value.groupes.firstOrNull { it.id == id }

    /** Enregistre un groupe qui vient d'être composé. */
    fun enregistrer(g: GroupeEmissions) = modifier { it.avec(g) }

    /** Supprime un groupe. */
    fun supprimer(id: String) = modifier { it.sans(id) }

    /** Retire une émission de son groupe. */
    fun oublierEmission(id: String) = modifier { it.sansEmission(id) }

    /** Refuse le rapprochement désigné par [cle]. */
    fun refuser(cle: String) = modifier { it.avecRefus(cle) }

    /** Cesse de refuser le rapprochement désigné par [cle]. */
    fun rapprocherAgain(cle: String) = modifier { it.sansRefus(cle) }

    /** Décline le groupe de journaux de cette station. */
    fun declinerJournaux(station: String) = modifier { it.avecDecline(station) }

    /** `true` si la dernière modification peut être annulée. */
    fun retourArrierePossible(): Boolean = p.getString(CLE_PRECEDENT, null) != null

    /**
     * Restaure l'état d'avant la dernière modification, puis l'oublie, de sorte
     * que deux annulations de suite ne reviennent pas en arrière deux fois.
     */
    @Synchronized
    fun retourArriere() {
        // With nothing to undo, neither the preferences nor the flow change.
        val precedent = p.getString(CLE_PRECEDENT, null) ?: return
        // Restoring and forgetting happen in one edit, so a second undo finds no previous value.
        p.edit {
            putString(CLE, precedent)
            remove(CLE_PRECEDENT)
        }
        _etat.value = GroupesStockage.lire(precedent)
    }

    /** Applique [f], enregistre le résultat et garde l'état précédent à portée de main. */
    @Synchronized
    private fun modifier(f: (EtatGroupes) -> EtatGroupes) {
        val courant = _etat.value
        val nouveau = f(courant)
        // An unchanged result writes nothing, so the undo point from the last real change
        // survives.
        if (nouveau == courant) return
        // The previous version is taken from the stored text rather than by serializing courant
        // again.
        val courantJson = p.getString(CLE, null)
        val nouveauJson = GroupesStockage.ecrire(nouveau)
        p.edit {
            putString(CLE, nouveauJson)
            // When precedent gives null, the old CLE_PRECEDENT value stays in place.
            GroupesStockage.precedent(courantJson, nouveauJson)
                ?.let { putString(CLE_PRECEDENT, it) }
        }
        // edit applies asynchronously, and the flow changes only after the edit has been
        // submitted.
        _etat.value = nouveau
    }

    companion object {
        /** Clé de préférence de l'état courant. */
        const val CLE = "groupes"

        /** Clé de la version d'avant la dernière modification. */
        const val CLE_PRECEDENT = "groupes_precedent"
    }
}
