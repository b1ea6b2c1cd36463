package fr.talraria.aceradios.lecture

import androidx.media3.common.Tracks
import androidx.media3.extractor.metadata.id3.ChapterFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import fr.talraria.aceradios.coeur.emissions.Chapitre

/**
 * Lit les chapitres ID3 (cadres CHAP, titre dans le sous-cadre TIT2) présents dans les
 * métadonnées des pistes du lecteur.
 */
object ChapitresId3 {

    /** Chapitres de toutes les pistes, sans doublon de début, triés par début. */
    fun lire(pistes: Tracks): List<Chapitre> {
        val chapitres = ArrayList<Chapitre>()
        for (groupe in pistes.groups) for (index in 0 until groupe.length) {
            // Formats without metadata contribute nothing.
            val metadonnees = groupe.getTrackFormat(index).metadata ?: continue
            for (entree in 0 until metadonnees.length()) {
                val cadre = metadonnees[entree] as? ChapterFrame ?: continue
                // The title is the first value of the first TIT2 subframe, or an empty string if
                // there is none.
                val titre = (0 until cadre.subFrameCount).map { cadre.getSubFrame(it) }
                    .filterIsInstance<TextInformationFrame>()
                    .firstOrNull { it.id == "TIT2" }
                    ?.values?.firstOrNull().orEmpty()
                chapitres.add(Chapitre(cadre.startTimeMs, titre))
            }
        }
        // Retire les doublons d'horodatage et trie par début.
        return chapitres.distinctBy { it.debutMs }.sortedBy { it.debutMs }
    }
}
