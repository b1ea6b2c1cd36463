/*
 * Wraps a NotificationLecture receiver as a three-argument function that forwards station, title
 * and cover to its afficherJaquette.
 */
package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.Jaquette
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import kotlin.jvm.internal.AdaptedFunctionReference

internal class AfficherJaquetteRef(receiver: Any) :
    AdaptedFunctionReference(
        3, receiver, NotificationLecture::class.java, "afficherJaquette",
        "afficherJaquette(Lfr/talraria/aceradios/coeur/Station;" +
            "Lfr/talraria/aceradios/coeur/Titre;Lfr/talraria/aceradios/coeur/Jaquette;" +
            "Ljava/lang/Integer;)V", 0,
    ),
    (Station, Titre, Jaquette) -> Unit {
    /**
     * Only three arguments are passed, though the recorded signature lists a fourth Integer
     * parameter; a receiver that is not a NotificationLecture fails on the cast.
     */
    override fun invoke(p1: Station, p2: Titre, p3: Jaquette) =
        (receiver as NotificationLecture).afficherJaquette(p1, p2, p3)
}
