package fr.talraria.aceradios.coeur.emissions

/** Un serveur qui distribue l'audio d'une émission : son hôte, son rôle, son hébergeur, son pays. */
data class ServeurEditeur(
    val hote: String,
    val role: String? = null,
    val hebergeur: String? = null,
    val pays: String? = null,
)
