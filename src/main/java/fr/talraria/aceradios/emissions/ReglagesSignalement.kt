package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.ParametresSignalement

/** Publie les [ParametresSignalement] au moteur ; lus depuis un autre thread. */
class ReglagesSignalement {
    /**
     * Volatile covers only the reference, so publish changes by assigning a new object.
     */
    @Volatile
    var parametres: ParametresSignalement = ParametresSignalement()
}
