package fr.talraria.aceradios.coeur.emissions

/**
 * Qui peut quoi sur une émission. Sur les sans-son, aucune de ces actions.
 */
data class ActionsFiche(
    val suivre: Boolean,
    val relire: Boolean,
    val pubs: Boolean,
    val extraits: Boolean,
) {
    companion object {
        fun de(e: Emission, suivie: Boolean): ActionsFiche = ActionsFiche(
            suivre = !suivie && !e.sansSon,
            relire = !e.sansSon,
            pubs = !e.sansSon,
            extraits = !e.sansSon,
        )
    }
}
