/*
 * Exposes trouver on a bound ServiceEmissions as a function from a String to a nullable Emission,
 * with the same target and signature as TrouverGroupesRef.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TrouverNouveauxRef(receiver: Any?) :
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
     * A null result from trouver passes through unchanged to the caller.
     */
    override fun invoke(p1: String): Emission? = (receiver as ServiceEmissions).trouver(p1)
}
