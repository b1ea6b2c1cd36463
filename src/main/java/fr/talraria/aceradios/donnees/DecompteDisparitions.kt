package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Disparition
import kotlinx.coroutines.delay

/**
 * Retire, minute par minute, les radios devenues indisponibles dans le catalogue : des compteurs
 * persistés décident lesquelles ôter des favoris et des récentes. Les décisions
 * (`Disparition.minute|indisponibles`) sont pures ; l'appareil est branché par des providers.
 *
 * Les radios pour lesquelles `protege` répond vrai sont exemptées.
 */
class DecompteDisparitions(
    private val catalogue: () -> Catalogue?,
    private val favoris: () -> Set<String>,
    private val recentes: () -> List<String>,
    private val lireCompteurs: () -> Map<String, Int>,
    private val ecrireCompteurs: (Map<String, Int>) -> Unit,
    private val retirerFavori: (String) -> Unit,
    private val retirerRecente: (String) -> Unit,
    /** Vrai si l'appareil est utilisé ; sinon aucun retrait n'a lieu. */
    private val utilise: () -> Boolean,
    /** Radios exemptées de tout retrait. */
    private val protege: (String) -> Boolean = { false },
    /**
     * Entretien du catalogue, appelé AVANT la garde [utilise] ; défaut inerte.
     */
    private val entretien: (Catalogue) -> Unit = {},
    private val attendre: suspend (Long) -> Unit = { delay(it) },
) {
    /** Un tour : met à jour les compteurs et retire les radios disparues. Renvoie le retrait. */
    fun tic(): Set<String> {
        // Without a catalogue nothing runs: no upkeep, and the counters stay untouched.
        val catalogue = this.catalogue() ?: return emptySet()
        // L'entretien passe AVANT le court-circuit `utilise`.
        entretien(catalogue)
        // Appareil inutilisé : rien à retirer.
        if (!utilise()) return emptySet()
        val indisponibles =
            Disparition
                .indisponibles(catalogue, favoris(), recentes())
                .filterNotTo(HashSet()) { protege(it) }
        val (maj, retires) = Disparition.minute(lireCompteurs(), indisponibles)
        // Counters are saved before any removal, so a failed removal does not undo the count
        // update.
        ecrireCompteurs(maj)
        for (url in retires) {
            // `favoris()` is read again for each radio; a radio is only removed from favourites if
            // it is still one.
            if (url in favoris()) retirerFavori(url)
            retirerRecente(url)
        }
        return retires
    }

    /** Boucle de fond : un tic par minute. Sûr : un catalogue absent ne fait rien. */
    suspend fun boucle() {
        while (true) {
            // The wait comes first, so the first tic runs one minute after the loop starts.
            attendre(MINUTE_MS)
            // Une erreur d'un tic ne doit pas arrêter la boucle : on l'ignore et on continue.
            runCatching { tic() }
        }
    }

    companion object {
        const val MINUTE_MS = 60_000L
    }
}
