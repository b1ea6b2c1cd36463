/*
 * Binds a ServiceEmissions instance to its suspending envoyerContestation method as a function
 * from a String and a PlageContestee to a ResultatSignalement.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.PlageContestee
import fr.talraria.aceradios.coeur.emissions.ResultatSignalement
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity is 3 even though the function takes two arguments, because the suspending signature
 * carries a Continuation as its last parameter.
 */
internal class EnvoyerContestationRef(receiver: Any?) :
    FunctionReferenceImpl(
            3,
            receiver,
            ServiceEmissions::class.java,
            "envoyerContestation",
            "envoyerContestation(Ljava/lang/String;Lfr/talraria/aceradios/coeur/emissions/PlageContestee;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
            0,
        ),
        suspend (String, PlageContestee) -> ResultatSignalement {
    /**
     * Suspends until envoyerContestation on the cast receiver returns.
     */
    override suspend fun invoke(
        p0: String,
        p1: PlageContestee,
    ): ResultatSignalement = (receiver as ServiceEmissions).envoyerContestation(p0, p1)
}
