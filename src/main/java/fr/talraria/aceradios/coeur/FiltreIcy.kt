package fr.talraria.aceradios.coeur

/**
 * Démultiplexe un flux audio selon l'intervalle ICY.
 * Les blocs de métadonnées sont sautés ; l'audio pur passe à `sortie`.
 * `sortie` peut recevoir des tranches plus courtes que demandé quand un bloc de métadonnées
 * tombe au milieu : chaque tranche doit être traitée sans la supposer entière.
 * Sans intervalle (metaint ≤ 0), tout passe en un bloc.
 */
class FiltreIcy(private val metaint: Int) {
    /**
     * Audio bytes left before the next length byte; this state lives across calls, so blocks may
     * span buffers.
     */
    private var resteAudio = metaint
    private var resteMeta = -1   // -1 ⇒ la longueur du bloc-métadonnée n'est pas encore lue

    fun filtrer(b: ByteArray, offset: Int, longueur: Int, sortie: (ByteArray, Int, Int) -> Unit) {
        if (metaint <= 0) {
            sortie(b, offset, longueur)
            return
        }
        var i = offset
        val fin = offset + longueur
        while (i < fin) {
            when {
                resteAudio > 0 -> {
                    val n = minOf(resteAudio, fin - i)
                    sortie(b, i, n); resteAudio -= n; i += n
                }
                resteMeta < 0 -> {
                    // The length byte counts 16-byte units, so 3 means 48 bytes of metadata;
                    // masking keeps bytes above 127 from going negative.
                    resteMeta = (b[i].toInt() and 0xFF) * 16
                    i++
                    if (resteMeta == 0) { resteMeta = -1; resteAudio = metaint }   // bloc vide
                }
                else -> {
                    // A metadata block may straddle calls; resteMeta keeps what is still to skip.
                    val n = minOf(resteMeta, fin - i)
                    resteMeta -= n; i += n
                    if (resteMeta == 0) { resteMeta = -1; resteAudio = metaint }
                }
            }
        }
    }
}
