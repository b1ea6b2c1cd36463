/*
 * Builds the Description page for a show or one of its episodes and caches each result in memory
 * under "show/episode", an empty episode meaning the show itself. The show text comes from its
 * stored feed copy, downloaded when absent. An episode text is taken from the description stock,
 * else the publisher's feed is read until the episode appears; descriptions of other episodes met
 * on the way are saved too, and an episode read without text is stored as having none, which
 * estSans then reports.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.CopieDescriptions
import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.DescriptionHtml
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.RechercheDansFlux

/**
 * Les descriptions des émissions et de leurs épisodes, pour la page « Description » : la
 * présentation de l'émission vient de la copie de son flux ; celle d'un épisode est cherchée dans
 * le [stock], puis lue dans le flux de l'éditeur et gardée.
 *
 * [lireDescription] rend la copie gardée du flux d'une émission, [telecharger] la relit,
 * [trouverEpisode] trouve l'émission d'un identifiant.
 */
class DescriptionsEmissions(
    private val stock: StockDescriptions,
    private val lireDescription: (String) -> CopieFlux,
    private val telecharger: suspend (Emission) -> CopieFlux,
    private val trouverEpisode: (String) -> Emission? = SansDescription,
) {
    private val memoire = MemoireDescriptions()

    private fun cle(emission: String, episode: String) = "$emission/$episode"

    /** Le contenu déjà lu pour cette page, ou null. */
    fun enMemoire(emission: String, episode: String): ContenuDescription? =
        synchronized(memoire) { memoire[cle(emission, episode)] }

    /** L'épisode qui commence à jouer : ses notes sont gardées, si rien de mieux ne l'est déjà. */
    fun retenir(emission: String, episode: Episode) {
        val notes = episode.notes?.takeIf { it.isNotBlank() } ?: return
        // With no stored copy, a new one starts from the show name, or from null when the show is
        // unknown.
        val copie = stock.lire(emission) ?: CopieDescriptions(trouverEpisode(emission)?.nom)
        val apres = copie.avecAnnexe(episode.id, notes, System.currentTimeMillis() / 1000)
        // Written only when avecAnnexe returned a different copy, so unchanged notes cost no
        // write.
        if (apres != copie) stock.ecrire(emission, apres)
    }

    /** Vrai si la page n'aurait rien à montrer ; un [episode] vide désigne l'émission. */
    suspend fun estSans(emission: String, episode: String): Boolean =
        if (episode.isEmpty()) lireDescription(emission).description.isNullOrBlank()
        else stock.lire(emission)?.estSans(episode) == true

    /** Le contenu de la page ; null si l'émission est inconnue. */
    suspend fun page(emission: String, episode: String): ContenuDescription? {
        val e = trouverEpisode(emission) ?: return null
        val contenu = if (episode.isEmpty()) {
            // A missing stored description triggers a download; a failed download gives null and
            // so TexteDescription.Aucun.
            val description = lireDescription(emission).description
                ?: runCatching { telecharger(e).description }.getOrNull()
            ContenuDescription(e, null, DescriptionHtml.borner(description)?.let { TexteDescription.Complet(it) } ?: TexteDescription.Aucun)
        } else {
            val copie = lireDescription(emission)
            // Set-aside episodes are searched as well as kept ones.
            val ep = (copie.gardes + copie.ecartesListe.map { it.episode }).firstOrNull { it.id == episode }
            ContenuDescription(e, ep, texteEpisode(e, episode, ep))
        }
        // Stored whatever the text kind, including Aucun and Indisponible.
        synchronized(memoire) { memoire[cle(emission, episode)] = contenu }
        return contenu
    }

    private suspend fun texteEpisode(e: Emission, episode: String, ep: Episode?): TexteDescription {
        val dejaLue = stock.lire(e.id) ?: CopieDescriptions(e.nom)
        dejaLue.episode(episode)?.let { html -> return DescriptionHtml.borner(html)?.let { TexteDescription.Complet(it) } ?: TexteDescription.Aucun }
        // An unknown episode is searched for with a placeholder that carries only its id.
        val (lu, r) = lireDansLeFlux(e.flux, ep ?: Episode(episode, "", null, null, null, ""))
        val (vu, html) = r.apparu to r.texte
        val maintenant = System.currentTimeMillis() / 1000
        // Les descriptions des autres épisodes croisés en chemin sont gardées aussi.
        val gardee = r.annexes.fold(dejaLue) { c, (a, d) -> d?.let { c.avecAnnexe(a.id, it, maintenant) } ?: c }
        // Branch order: a found text wins; an unread feed gives the notes as a preview, else
        // Indisponible; an episode met neither in the feed nor in the copy is EpisodeAbsent;
        // otherwise the feed was read without text and the episode is stored as having none. The
        // annexes are saved only in the first and last branches.
        return when {
            html != null -> {
                stock.ecrire(e.id, gardee.avecEpisode(episode, html, maintenant))
                DescriptionHtml.borner(html)?.let { TexteDescription.Complet(it) } ?: TexteDescription.Aucun
            }
            !lu && ep?.notes != null ->
                TexteDescription.Apercu(ep.notes, "Aperçu : le flux de l'éditeur n'a pas pu être lu.")
            !lu -> TexteDescription.Indisponible
            !vu && ep == null -> TexteDescription.EpisodeAbsent
            else -> {
                stock.ecrire(e.id, gardee.avecSans(episode))
                TexteDescription.Aucun
            }
        }
    }

    /**
     * Lit le flux par morceaux jusqu'à l'épisode [episode], retrouvé même si son id ou son adresse
     * a changé ([RechercheDansFlux]) : rend (flux lu, la recherche).
     */
    private suspend fun lireDansLeFlux(flux: String, episode: Episode): Pair<Boolean, RechercheDansFlux> {
        val r = RechercheDansFlux(episode)
        val resultat = runCatching { LectureDescriptionFlux(flux, r::ajouter) }.getOrNull()
        // An exception counts as not read unless the episode had already been met before it was
        // thrown.
        return (r.apparu || resultat?.ok == true) to r
    }
}
