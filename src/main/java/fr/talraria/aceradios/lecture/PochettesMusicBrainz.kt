package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.donnees.DepotBaseAce

/**
 * Source de pochette qui **délègue** au [resolveur] existant (MusicBrainz + Cover Art Archive) et
 * **propose** l'URL — et les identifiants récupérés au passage — à la base A.C.E.
 */
class PochettesMusicBrainz(
    private val resolveur: ResolveurJaquettes,
    private val depot: DepotBaseAce,
) : SourcePochette {
    override val nom: String = resolveur.nom
    override suspend fun chercher(artiste: String, titre: String): String? {
        val url = resolveur.chercher(artiste, titre) ?: return null
        val trouvaille = resolveur.trouvaille
        // The resolver keeps its last find as shared state, so it is proposed only when it matches
        // this URL and this title's key. A stale or mismatched find is ignored.
        if (trouvaille != null && trouvaille.url == url && trouvaille.cle == Titre(artiste, titre).cle) {
            depot.proposer(
                artiste, titre,
                source = "caa", url = url,
                mbidReleaseGroup = trouvaille.releaseGroup, mbidRecording = trouvaille.recording,
            )
        }
        // The URL is returned whether or not it was proposed.
        return url
    }
}
