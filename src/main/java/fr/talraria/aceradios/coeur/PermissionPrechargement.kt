package fr.talraria.aceradios.coeur

/**
 * Précondition pour précharger le prochain morceau, exprimée dans le domaine : le
 * préchargement est soit permis, soit différé, soit refusé, avec une raison dans ces deux
 * derniers cas.
 */
sealed interface PermissionPrechargement {
    /** Préchargement autorisé. */
    data object Permis : PermissionPrechargement

    /** Préchargement reporté, [raison] explicite. */
    data class Differe(val raison: String) : PermissionPrechargement

    /** Préchargement refusé, [raison] explicite. */
    data class Refuse(val raison: String) : PermissionPrechargement
}
