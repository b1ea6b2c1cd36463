package fr.talraria.aceradios.coeur

/**
 * Identification « externe » : la reconnaissance est confiée à Google ou à
 * Shazam, installés sur le téléphone. Chaque service ne propose qu'un bouton :
 * son intention d'écoute si elle existe, sinon (pour Shazam) l'ouverture de
 * l'application par son paquet.
 */
object IdentificationExterne {

    enum class Service(val libelle: String) {
        GOOGLE(Libelles.reconnaitreAvec("Google")),
        SHAZAM(Libelles.reconnaitreAvec("Shazam"))
    }

    /**
     * Un bouton = un service. Soit une [action] à lancer, soit un [paquet]
     * à ouvrir quand aucune action d'écoute n'est disponible.
     */
    data class Bouton(val service: Service, val action: String?, val paquet: String?)

    /** Les boutons qui méritent l'affichage, dans l'ordre du choix. */
    fun boutons(
        googleMusique: Boolean, googleVocal: Boolean,
        shazamEcoute: Boolean, shazamInstalle: Boolean
    ) = listOf(
        googleMusique.let { if (it) Bouton(Service.GOOGLE, GOOGLE_MUSIQUE, null) else null }
            ?: googleVocal.let { if (it) Bouton(Service.GOOGLE, GOOGLE_VOCAL, null) else null },
        when {
            // The listening action wins over opening the app. With neither, Shazam has no button
            // and filterNotNull drops the null, so the list holds zero to two buttons, Google
            // first.
            shazamEcoute -> Bouton(Service.SHAZAM, SHAZAM_ECOUTE, null)
            shazamInstalle -> Bouton(Service.SHAZAM, null, PAQUET_SHAZAM) // ouverture simple
            else -> null
        }
    ).filterNotNull()

    /**
     * Faut-il afficher l'avertissement ? La première fois, ou chaque fois
     * qu'un casque est branché (le micro du téléphone n'entend alors pas la
     * radio).
     */
    fun avertir(dejaVu: Boolean, casque: Boolean = false) = !dejaVu || casque

    // Google : la recherche musicale d'abord, l'écoute vocale mains libres
    // en repli.
    const val GOOGLE_MUSIQUE = "com.google.android.googlequicksearchbox.MUSIC_SEARCH"
    /**
     * Used only when music search is unavailable, so Google still gets at most one button.
     */
    const val GOOGLE_VOCAL = "android.speech.action.VOICE_SEARCH_HANDS_FREE"

    // L'écoute directe de Shazam.
    const val SHAZAM_ECOUTE = "com.shazam.android.intent.actions.START_TAGGING"

    const val PAQUET_SHAZAM = "com.shazam.android"
    const val PAQUET_GOOGLE = "com.google.android.googlequicksearchbox"

    const val AVERTISSEMENT =
        "L'application choisie écoute par le micro : laissez la radio jouer sur le " +
        "haut-parleur. Le résultat reste dans cette application."

    // Avec un casque branché, le micro du téléphone n'entend pas la radio.
    const val AVERTISSEMENT_CASQUE =
        "Un casque est branché : Google et Shazam écoutent par le micro du " +
        "téléphone et n'entendront pas la radio. Utilisez plutôt « Reconnaître » " +
        "(le son du lecteur, casque ou pas), ou débranchez le casque le temps de l'écoute."
}
