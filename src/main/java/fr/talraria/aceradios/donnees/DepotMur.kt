package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.FicheDiffusions
import fr.talraria.aceradios.coeur.MurSite
import fr.talraria.aceradios.coeur.PageMur
import fr.talraria.aceradios.coeur.PeriodeMur
import fr.talraria.aceradios.coeur.ReponseTiers
import fr.talraria.aceradios.coeur.SurNosRadios
import fr.talraria.aceradios.coeur.TitresConnus
import fr.talraria.aceradios.reseau.ClientSite

/**
 * Le mur communautaire : lectures seules, anonymes. 404 = « pas encore
 * installé ».
 *
 * [noter] reçoit les triplets (artiste, titre, pochette) VUS sur les pages
 * (mur, diffusions) SANS nouvel appel réseau — tout passe déjà par ces
 * fonctions.
 */
class DepotMur(
    private val site: ClientSite,
    private val noter: (List<Triple<String, String, String?>>) -> Unit = {},
) {
    suspend fun page(periode: PeriodeMur, groupe: String, station: String, i: Int): Result<PageMur> {
        val r = site.lirePublic(site.base + MurSite.cheminMur(periode, groupe, station, i))
        val page = if (r.ok) MurSite.lireMur(r.corps) else null
        // `noter` only receives titles from a page that was parsed successfully.
        page?.let { p -> noter(p.titres.map { Triple(it.artiste, it.titre, it.pochette) }) }
        // If the reply is OK but parsing fails, the message still uses that code, e.g. "Le site
        // répond 200."
        return page?.let { Result.success(it) } ?: Result.failure(IllegalStateException(message(r.code)))
    }

    suspend fun diffusions(artiste: String, titre: String): Result<FicheDiffusions> {
        val r = site.lirePublic(site.base + MurSite.cheminDiffusions(artiste, titre))
        val fiche = if (r.ok) MurSite.lireDiffusions(r.corps) else null
        fiche?.let { f ->
            noter(listOf(Triple(f.artiste, f.titre, f.pochette)) + f.memeArtiste.map { Triple(it.artiste, it.titre, it.pochette) })
        }
        return fiche?.let { Result.success(it) } ?: Result.failure(IllegalStateException(message(r.code)))
    }

    /** « Sur nos radios » : le croisement du mur pour une liste de titres. */
    suspend fun surNosRadios(titres: List<String>): Result<TitresConnus> {
        val r = site.lirePublic(site.base + SurNosRadios.chemin(titres))
        val connus = if (r.ok) SurNosRadios.lire(r.corps) else null
        return connus?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException(message(r.code)))
    }

    /**
     * Lecture directe d'un chemin relatif au site. Relatif OBLIGATOIRE :
     * sinon [ReponseTiers.RESEAU_ABSENT], sans appel.
     */
    suspend fun chemin(s: String): ReponseTiers {
        // The path is appended to `site.base`, so anything not starting with "/" is refused before
        // any request.
        if (!s.startsWith("/")) return ReponseTiers.RESEAU_ABSENT
        val r = site.lirePublic(site.base + s)
        return ReponseTiers(r.code, r.corps)
    }

    private fun message(code: Int) = when (code) {
        404 -> "Le mur n'est pas encore installé sur ce site."
        429 -> "Trop de requêtes, réessayez plus tard."
        // Code 0 is the case where no HTTP response came back.
        0 -> "Site injoignable."
        else -> "Le site répond $code."
    }
}
