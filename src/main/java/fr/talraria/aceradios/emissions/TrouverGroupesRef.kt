/*
 * Binds a ServiceEmissions instance to its trouver method as a one-argument lookup from a String
 * to a nullable Emission.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TrouverGroupesRef(receiver: Any?) :
    FunctionReferenceImpl(
            1,
            receiver,
            ServiceEmissions::class.java,
            "trouver",
            "trouver(Ljava/lang/String;)Lfr/talraria/aceradios/coeur/emissions/Emission;",
            0,
        ),
        Function1<String, Emission?> {
    /**
     * Returns null exactly when trouver does; a receiver that is not a ServiceEmissions makes the
     * cast throw.
     */
    override fun invoke(p1: String): Emission? = (receiver as ServiceEmissions).trouver(p1)
}
