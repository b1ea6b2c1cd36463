@file:JvmName("CopiesEpisodesKt")

package fr.talraria.aceradios.coeur.emissions

/** Un id en clé hexadécimale de 16 caractères, qui ne sert pas de guid. */
private val CLE_DU_CANAL = Regex("^[0-9a-f]{16}$")

/** L'exemplaire de cet épisode pour [CopiesEpisodes] : l'id ne sert de guid que s'il n'est ni
 *  l'adresse ni une clé [CLE_DU_CANAL]. */
fun Episode.exemplaire() = ExemplaireEpisode(
    url = url,
    guid = id.takeUnless { it == url || it.matches(CLE_DU_CANAL) },
    titre = titre,
    dureeS = dureeS,
    date = date,
    octets = octets,
)
