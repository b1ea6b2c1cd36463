/*
 * Binds a LectureService as a three-argument function that forwards station, title and method to
 * its surTitre.
 */
package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SurTitreRef(
    receiver: Any,
) : FunctionReferenceImpl(
    3, receiver, LectureService::class.java, "surTitre",
  "surTitre\$app_release(Lfr/talraria/aceradios/coeur/Station;" +
      "Lfr/talraria/aceradios/coeur/Titre;" +
      "Lfr/talraria/aceradios/coeur/Methode;)V", 0,
), (Station, Titre, Methode) -> Unit {
    /**
     * The cast fails at call time if the receiver given at construction is not a LectureService.
     */
    override fun invoke(p1: Station, p2: Titre, p3: Methode) =
        (receiver as LectureService).surTitre(p1, p2, p3)
}
