package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject

/**
 * Un bloc tenu en cache pour une fiche.
 */
public interface BlocFiche {
    /**
     * Its code is written under "etat"; a code that cannot be read back makes the cached block
     * unreadable.
     */
    public val etat: EtatBloc

    /** Raison donnée avec l'état, s'il y en a une. */
    public val raison: String?

    /** Horodatage du bloc, s'il est connu. */
    public val le: Long?

    /** Le bloc dans sa forme JSON. */
    public fun versJson(): JsonObject
}
