package fr.talraria.aceradios.coeur

/**
 * Extrait audio capturé depuis un flux radio : il porte l'encodage (octets), le nom de fichier et ses
 * données dérivées — PCM mono 8 kHz décodé puis empreintes — calculées à la demande par [pcm8k] /
 * [empreintes].
 *
 * Le décodage se fait dans le lambda [decoder], paresseusement, à la première consommation. Le résultat est
 * mémorisé : le décodeur ne tourne qu'une fois même si [pcm8k] et [empreintes] sont tous deux consommés.
 */
class ExtraitAudio(val octets: ByteArray, val nomFichier: String, private val decoder: () -> ShortArray? = { null }) {
    /** PCM mono 8 kHz décodé depuis [octets] (mémoïsé), ou null. */
    val pcm8k: ShortArray? by lazy { decoder() }

    /** Empreintes calculées depuis [pcm8k] (mémoïsées), ou null si [pcm8k] est null. */
    val empreintes: List<Empreinte>? by lazy { pcm8k?.let(Empreintes::calculer) }

    /** Durée de l'extrait en secondes (0 si le PCM est indisponible). */
    val dureeS: Double get() = (pcm8k?.size ?: 0) / 8000.0
}
