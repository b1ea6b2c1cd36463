package fr.talraria.aceradios.coeur.emissions

/**
 * Une plage que l'auditeur dit ne pas être une pub. [envoyee] : le serveur l'a reçue. [dureeS] et
 * [taille] décrivent le fichier écouté, quand on les connaît.
 */
data class PlageContestee(
    val debutMs: Long,
    val finMs: Long,
    val envoyee: Boolean = false,
    val dureeS: Double? = null,
    val taille: Long? = null,
)
