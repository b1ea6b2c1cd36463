package fr.talraria.aceradios.lecture

import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.id3.UrlLinkFrame
import fr.talraria.aceradios.coeur.TrameId3

/**
 * Convertit les `Metadata` émises par ExoPlayer / Media3 en notre format cœur [TrameId3].
 *
 * On ne traite que les frames texte ([TextInformationFrame]) et URL ([UrlLinkFrame]). Les autres frames ID3
 * (COMM, APIC, USLT…) sont ignorées silencieusement.
 */
internal fun tramesId3(m: Metadata): List<TrameId3> = buildList {
    // Frames keep their order from the Metadata, and a Metadata with no entries gives an empty
    // list.
    for (i in 0 until m.length()) {
        // A text frame with several values keeps only the first; one with no value still yields an
        // entry, with an empty valeur.
        when (val e = m[i]) {
            is TextInformationFrame -> add(
                TrameId3(
                    id = e.id,
                    description = e.description, // null sauf pour TXXX
                    valeur = e.values.firstOrNull().orEmpty(),
                ),
            )
            is UrlLinkFrame -> add(
                TrameId3(
                    id = e.id,
                    description = e.description, // null sauf pour WXXX
                    valeur = e.url,
                ),
            )
            else -> {} // on ignore les autres types de frames
        }
    }
}
