package fr.talraria.aceradios.coeur

/**
 * Textes affichés quand la musique locale n'est plus dans webRadio mais chez le
 * compagnon **myMusic**.
 */
object TexteSeparation {
    /** Titre de l'alerte. */
    const val TITRE = "La musique locale quitte zed webRadio"

    /** Corps de l'alerte : cause + suite + ce qui reste dans l'appli radio. */
    const val CORPS = "Vos fichiers audio, Ma radio, Ma musique, la playlist d'attente " +
        "en cas de coupure et les playlists proches sont désormais gérés par zed myMusic, " +
        "un programme à part. Vos données ne sont pas effacées : myMusic les reprend à son " +
        "premier démarrage. Sans myMusic, webradio continue de diffuser les radios et joue " +
        "une musique d'attente libre de droits pendant les coupures."

    /** Libellé du bouton d'accusé de réception. */
    const val BOUTON = "Compris"

    /** Libellé du bouton menant à la page de téléchargement. */
    const val BOUTON_TELECHARGER = "Page de téléchargement"

    /** Bandeau indiquant où obtenir myMusic. */
    const val OBTENIR = "Pour retrouver votre musique, installez l'appli zed myMusic : " +
        "par F-Droid (dépôt de zed) ou depuis la page de téléchargement."

    /** Page de téléchargement de myMusic (ancre #mymusic). */
    const val PAGE_MYMUSIC = "https://radio-site.example/applications.php#mymusic"
}
