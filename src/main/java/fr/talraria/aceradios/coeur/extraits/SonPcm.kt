package fr.talraria.aceradios.coeur.extraits

/** Extrait PCM 16 bits entrelacé qui vient d'être accumulé (données + fréquence). */
class SonPcm(
    /** Conteneur PCM 16 bits entrelacés (canaux imbriqués). */
    val echantillons: ShortArray,
    val frequence: Int,
    val canaux: Int
) {
    /** Durée en secondes. */
    val secondes: Double
        get() = if (frequence > 0 && canaux > 0) echantillons.size.toDouble() / canaux / frequence else 0.0
}
