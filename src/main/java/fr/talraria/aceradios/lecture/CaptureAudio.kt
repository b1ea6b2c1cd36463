package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.TamponAudio

/** Le tampon audio de la capture (2 Mo) et l'extension du format capturé. */
internal object CaptureAudio {

    /**
     * 2097152 bytes is 2 × 1024 × 1024.
     */
    val tampon = TamponAudio(2097152)

    /** Extension du format audio capturé. */
    @Volatile
    var extension: String = "mp3"

    fun vider() {
        tampon.vider()
    }
}
