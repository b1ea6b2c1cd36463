/*
 * Binds a ServiceEmissions instance to its aJouer method as a three-argument function from
 * Emission, SuiviEmission and Episode to EpisodeAJouer.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The superclass keeps the receiver along with the arity, owner class, method name and JVM
 * signature.
 */
internal class AJouerRef(receiver: Any?) :
    FunctionReferenceImpl(
            3,
            receiver,
            ServiceEmissions::class.java,
            "aJouer",
            "aJouer\$app_release(Lfr/talraria/aceradios/coeur/emissions/Emission;Lfr/talraria/aceradios/coeur/emissions/SuiviEmission;Lfr/talraria/aceradios/coeur/emissions/Episode;)Lfr/talraria/aceradios/emissions/EpisodeAJouer;",
            0,
        ),
        Function3<Emission, SuiviEmission, Episode, EpisodeAJouer> {
    /**
     * Casts the stored receiver back to ServiceEmissions, so a receiver of any other type, or
     * null, throws here.
     */
    override fun invoke(
        p1: Emission,
        p2: SuiviEmission,
        p3: Episode,
    ): EpisodeAJouer = (receiver as ServiceEmissions).aJouer(p1, p2, p3)
}
