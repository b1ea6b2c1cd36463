package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/** Une musique d'attente avec ses métadonnées (auteur, licence, crédit) — issue de sons.json. */
@Serializable
data class SonAttente(
    val id: String,
    val titre: String,
    val auteur: String,
    val licence: String,
    val licenceUrl: String?,
    val chemin: String,
    val credit: String,
)
