package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.Titre

/** Le titre courant d'une station : le titre, la méthode qui l'a fourni, et
 * l'instant où il nous est parvenu. */
data class TitreCourant(
    val stationId: String,
    val titre: Titre,
    val methode: Methode,
    /** Quand il nous est parvenu, en secondes. */
    val recuLe: Long,
    val fichier: Long? = null,
)
