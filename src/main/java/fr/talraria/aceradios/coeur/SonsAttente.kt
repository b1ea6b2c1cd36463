package fr.talraria.aceradios.coeur

import kotlin.random.Random

/**
 * ## Lecture défensive de sons.json
 *
 * [lire] applique un parsing tolérant : une entrée invalide est jetée sans casser les autres, les
 * champs textuels sont nettoyés, et l'URL de licence n'est gardée que si elle est en HTTPS sûr.
 * [choisir] applique la préférence fixe / aléatoire / aucun.
 */
object SonsAttente {
    const val CHEMIN = "/sons/sons.json"
    const val AUCUN = "aucun"
    const val ALEATOIRE = "aleatoire"

    /**
     * An id must be 1 to 60 lowercase letters, digits or hyphens; otherwise the whole entry is
     * dropped.
     */
    private val ID = Regex("^[a-z0-9-]{1,60}$")
    /**
     * Only a bare file name directly under /sons/, ending in .mp3 or .ogg; no '/' is allowed after
     * the folder.
     */
    private val FICHIER = Regex("^/sons/[A-Za-z0-9._-]{1,80}\\.(mp3|ogg)$")

    fun lire(texte: String): List<SonAttente> {
        val tableau = liste(analyser(texte)).orEmpty()
        return tableau.mapNotNull { element ->
            val objet = objet(element) ?: return@mapNotNull null
            val id = texte(objet, "id")?.takeIf { ID.matches(it) } ?: return@mapNotNull null
            val fichiers = objet(objet["fichiers"])
            // The mp3 path wins; ogg is used only when mp3 is absent or fails the pattern.
            val chemin = listOfNotNull(texte(fichiers, "mp3"), texte(fichiers, "ogg"))
                .firstOrNull { FICHIER.matches(it) } ?: return@mapNotNull null
            val titre = Nettoyage.texte(texte(objet, "titre")).ifEmpty { id }
            val auteur = Nettoyage.texte(texte(objet, "auteur"))
            val licence = Nettoyage.texte(texte(objet, "licence"))
            val licenceUrl = urlHttpsSure(texte(objet, "licence_url"))
            val credit = Nettoyage.texte(texte(objet, "credit_texte"))
                .ifEmpty { "Musique : $titre — $auteur ($licence)" }
            SonAttente(id, titre, auteur, licence, licenceUrl, chemin, credit)
        }
    }

    /** Choisit la musique jouée selon la préférence [choix] parmi le catalogue [sons]. */
    fun choisir(sons: List<SonAttente>, choix: String, hasard: Random = Random.Default): SonAttente? = when (choix) {
        AUCUN -> null
        // random() fails on an empty list, hence the guard returning null.
        ALEATOIRE -> sons.takeIf { it.isNotEmpty() }?.random(hasard)
        // Id inconnu du catalogue : hasard du catalogue courant.
        else -> sons.firstOrNull { it.id == choix } ?: sons.takeIf { it.isNotEmpty() }?.random(hasard)
    }
}
