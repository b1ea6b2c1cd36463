package fr.talraria.aceradios.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import fr.talraria.aceradios.coeur.PileEcrans

/**
 * Navigation de l'app : une [PileEcrans] dans un état observable.
 *
 * Une seule garde, enregistrée par l'écran qui en a une ([garder]). Quand elle
 * retient une navigation, celle-ci attend dans [sortieEnAttente] que l'usager
 * choisisse de continuer ([continuer]) ou de rester ([rester]).
 *
 * Les entrées oubliées par une navigation sont signalées via [oublier],
 * jamais libérées ici.
 */
class EtatNavigation(initiale: PileEcrans<Destination>) {

    var pile by mutableStateOf(initiale)
        private set

    val sommet: PileEcrans.Entree<Destination> get() = pile.sommet

    /**
     * Appelé avec les clés des entrées qu'une navigation vient d'écarter.
     * Par défaut, rien.
     */
    internal var oublier: (Set<Long>) -> Unit = {}

    /**
     * La navigation retenue par la garde, en attente de la décision de
     * l'usager : [continuer] l'applique, [rester] l'abandonne.
     */
    var sortieEnAttente: (() -> Unit)? by mutableStateOf(null)
        private set

    /** L'écran qui pose la garde, et le contrat qui la tient ferme. */
    private var garde: Pair<Long, () -> Boolean>? = null

    /**
     * L'écran [cle] déclare une garde : avant de quitter le sommet, [retient]
     * est consulté (seulement si cet écran est au sommet). Une nouvelle garde
     * remplace la précédente.
     */
    fun garder(cle: Long, retient: () -> Boolean) {
        garde = cle to retient
    }

    /** Retire la garde si elle appartient à l'écran [cle]. */
    fun liberer(cle: Long) {
        // Only the owning screen can drop the guard, so an older screen cannot remove a newer
        // one's.
        if (garde?.first == cle) garde = null
    }

    /** « Continuer » : applique la navigation retenue. Inerte s'il n'y en a pas. */
    fun continuer() {
        val sortie = sortieEnAttente ?: return
        // Cleared before running, so the pending state is already gone when the stored move
        // applies.
        sortieEnAttente = null
        sortie()
    }

    /** « Rester » : abandonne la navigation retenue. */
    fun rester() {
        sortieEnAttente = null
    }

    private fun naviguer(n: PileEcrans<Destination>, apres: () -> Unit = {}) {
        // Returning the same stack instance means nothing changes, so neither the guard nor
        // oublier are involved.
        if (n === pile) return
        val posee = garde
        // The guard holds only when its screen is on top, the move actually leaves that top, and
        // the guard then answers true; the check is consulted last, so it runs only for such
        // moves.
        if (posee != null && posee.first == pile.sommet.cle && pile.quitteSommet(n) && posee.second()) {
            // The move is stored rather than applied; a later continuer() runs it only if the
            // guarding screen is still on top, otherwise it does nothing.
            sortieEnAttente = {
                // Ne s'applique que si l'écran qui l'a posée est encore là.
                if (pile.sommet.cle == posee.first) {
                    appliquer(n)
                    apres()
                }
            }
            return
        }
        appliquer(n)
        apres()
    }

    private fun appliquer(n: PileEcrans<Destination>) {
        if (n === pile) return
        // The discarded keys are taken against the old stack before it is replaced; oublier is
        // then called with the new stack in place, and never with an empty set.
        val ecartes = pile.oublies(n)
        pile = n
        if (ecartes.isNotEmpty()) oublier(ecartes)
    }

    fun ouvrir(d: Destination) = naviguer(pile.empiler(d))
    fun revenirA(d: Destination) = naviguer(pile.revenirA(d))
    fun remplacer(chemin: List<Destination>) = naviguer(pile.remplacer(*chemin.toTypedArray()))

    /**
     * Revient d'un cran, sous réserve de la garde. Renvoie `false` à la racine,
     * où il n'y a rien où revenir.
     */
    fun revenir(): Boolean {
        val precedent = pile.revenir() ?: return false
        val quitte = pile.sommet.ecran
        naviguer(precedent)
        return true
    }

    /** Exécute une demande de navigation posée par l'interface. */
    fun traiter(d: Navigation.Demande) = when (d) {
        is Navigation.Demande.Ouvrir -> ouvrir(d.d)
        is Navigation.Demande.RevenirA -> revenirA(d.d)
        is Navigation.Demande.Remplacer -> remplacer(d.chemin)
    }

    companion object {
        /** Sauvegarde la pile sous forme de la liste des codes de ses écrans. */
        val Sauvegarde: Saver<EtatNavigation, ArrayList<String>> = Saver(
            save = { it.pile.enListe { d -> d.code } },
            restore = { EtatNavigation(PileEcrans.depuisListe(it, Destination.ACCUEIL, Destination::depuis, Destination.meme)) },
        )

        fun nouvelle(): EtatNavigation = EtatNavigation(PileEcrans.nouvelle(Destination.ACCUEIL, Destination.meme))
    }
}
