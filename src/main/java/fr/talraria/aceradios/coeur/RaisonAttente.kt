package fr.talraria.aceradios.coeur

/** Ce qui fait attendre : une publicité, ou une reconnexion. */
enum class RaisonAttente { PUB, RECONNEXION }
