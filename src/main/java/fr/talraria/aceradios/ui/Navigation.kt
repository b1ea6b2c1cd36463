package fr.talraria.aceradios.ui

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Bus d'événements de navigation : un canal global, écouté par l'écran qui
 * détient l'[EtatNavigation], qui permet de demander des changements de pile
 * depuis l'extérieur de la composition.
 */
object Navigation {

    sealed interface Demande {
        data class Ouvrir(val d: Destination) : Demande
        data class RevenirA(val d: Destination) : Demande
        data class Remplacer(val chemin: List<Destination>) : Demande
    }

    /**
     * Unlimited capacity keeps requests sent before the root screen collects, and trySend never
     * fails for lack of room.
     */
    private val canal = Channel<Demande>(Channel.UNLIMITED)

    /** Flux collectable par l'écran racine. Chaque demande est consommée une seule fois. */
    val demandes: Flow<Demande> = canal.receiveAsFlow()

    fun envoyer(d: Demande) {
        // Does not suspend, so it can be called outside a coroutine. It can fail only on a closed
        // channel, which this object never closes.
        canal.trySend(d)
    }

    /** Pousse une destination. */
    fun ouvrir(d: Destination) = envoyer(Demande.Ouvrir(d))

    fun ouvrir(e: Ecran) = ouvrir(Destination(e))

    /** Remonte dans la pile jusqu'à atteindre [d]. */
    fun revenirA(d: Destination) = envoyer(Demande.RevenirA(d))

    /**
     * Reconstruit la pile entière depuis l'extérieur (racine → … → feuille) :
     * la pile actuelle est remplacée.
     */
    fun depuisExterieur(vararg chemin: Destination) =
        envoyer(Demande.Remplacer(chemin.toList()))
}
