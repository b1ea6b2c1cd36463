package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.Adresses
import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.reel
import fr.talraria.aceradios.coeur.texte
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/** Décode le document de mises à jour publié par l'émetteur. */
object LectureMisesAJour {

    /** Seul format de sommaire accepté par [copies]. */
    const val FORMAT = 1L

    /** La révision du document, ou null. */
    fun revision(texte: String): String? = analyser(texte).objet()?.entier("revision")?.toString()

    /** Clé d'épisode -> champ `analyse` de l'épisode (en JSON). Épisode sans analyse -> pas d'entrée. */
    fun analyses(texte: String): Map<String, String> {
        // An unreadable document or a non-object root yields an empty map rather than null.
        val racine = analyser(texte).objet() ?: return emptyMap()
        val emissions = racine["episodes"].objet()?.get("items").liste().orEmpty()
        val brut = buildMap {
            for (e in emissions) {
                for (e2 in e.objet()?.get("episodes").liste().orEmpty()) {
                    // Entries that are not objects, have no `cle`, or whose `analyse` is not an
                    // object are skipped without failing the rest.
                    val ep = e2.objet() ?: continue
                    val cle = ep.texte("cle") ?: continue
                    val analyse = ep["analyse"].objet() ?: continue
                    // The analysis is kept as its JSON text. A key repeated across emissions keeps
                    // the last one read.
                    put(cle, analyse.toString())
                }
            }
        }
        return brut
    }

    /** Version des analyses annoncée par l'émetteur ; absente -> null. */
    fun revisionAnalyses(texte: String): Long? = analyser(texte).objet()?.entier("analyses_revision")

    /** Les seuils de pubs relayés par l'émetteur (parametres.items.publicites). Absents -> null : l'appli
     *  garde alors sa propre valeur. */
    fun parametresPubs(texte: String): ParametresPubs? =
        analyser(texte).objet()?.get("parametres").objet()?.get("items").objet()?.get("publicites").objet()?.let {
            ParametresPubs.depuis(it.reel("seuil_saut"), it.reel("seuil_propose"))
        }

    /** Le réglage du signalement relayé par l'émetteur (parametres.items.signalement). Absent -> null. */
    fun parametresSignalement(texte: String): ParametresSignalement? =
        analyser(texte).objet()?.get("parametres").objet()?.get("items").objet()?.get("signalement").objet()?.let {
            ParametresSignalement.depuis(it)
        }

    /** Le sommaire du miroir (format [FORMAT]) : id d'émission -> copie du flux. Autre format ou
     *  document illisible -> null. */
    fun copies(texte: String): Map<String, CopieFlux>? {
        val racine = analyser(texte).objet() ?: return null
        // A readable document in another format is rejected as a whole, just like an unreadable
        // one.
        if (racine.entier("format") != FORMAT) return null

        // L'état de vérification vient de l'émetteur.
        val emissions = racine["emissions"].objet()?.get("items").liste().orEmpty().mapNotNull { it.objet() }
        val etats = emissions.associate { e ->
            val etat = e["verification"].objet()?.texte("etat")
            e.texte("id").orEmpty() to EtatFlux.de(etat)
        }
        // La vie privée et le blocage viennent eux aussi de l'émetteur.
        val privees = emissions.mapNotNull { e -> ViePrivee.lire(e["vie_privee"].objet())?.let { e.texte("id").orEmpty() to it } }.toMap()
        val blocages = emissions.mapNotNull { e -> Blocage.lire(e["blocage"].objet())?.let { e.texte("id").orEmpty() to it } }.toMap()

        // id d'émission -> copie (épisodes gardés et écartés).
        val items = racine["episodes"].objet()?.get("items").liste() ?: return null
        return items.mapNotNull { element ->
            val e = element.objet() ?: return@mapNotNull null
            val id = e.texte("emission").orEmpty().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // An episode rejected by `episode` is neither kept nor set aside, so it counts
            // nowhere.
            val episodes = e["episodes"].liste().orEmpty().mapNotNull { it.objet() }.mapNotNull(::episode)
            val gardes = episodes.filter { (_, ecarte) -> ecarte == null }.map { (episode, _) -> episode }
            val ecartes = episodes.mapNotNull { (episode, ecarte) ->
                ecarte?.let { EpisodeEcarte(episode, it) }
            }
            // Sans état de vérification, l'état découle du tri du miroir.
            val etat = etats[id] ?: if (gardes.isEmpty() && ecartes.isEmpty()) EtatFlux.VIDE else EtatFlux.OK
            id to CopieFlux(
                etat = etat,
                ecartes = ecartes.size,
                gardes = gardes,
                ecartesListe = ecartes,
                blocage = blocages[id],
                viePrivee = privees[id],
            )
        }.toMap()
    }

    /** (Episode, raisonEcartement) -- la raison n'est renseignée que pour un verdict « ecarte »
     *  (« type » par défaut). */
    private fun episode(o: JsonObject?): Pair<Episode, String?>? {
        o ?: return null
        // Any missing required field (https sound link, key, non-blank title) drops the episode.
        val son = o.texte("son").httpsPublique() ?: return null
        val cle = o.texte("cle").orEmpty().takeIf { it.isNotEmpty() } ?: return null
        val ecarte = o.texte("verdict") == "ecarte"
        val titre = o.texte("titre")?.takeIf { it.isNotBlank() } ?: return null
        return Episode(
            id = cle,
            titre = titre,
            date = ValeursFlux.date(o.texte("date")),
            dureeS = o.entier("duree_s")?.takeIf { it > 0 },
            type = o.texte("type")?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() },
            url = son,
            image = o.texte("image").httpsPublique(),
            octets = o.entier("octets")?.takeIf { it > 0 },
            copie = o.texte("copie")?.takeIf { it.isNotBlank() },
        ) to (if (ecarte) o.texte("raison") ?: "type" else null)
    }

    /** Lien de contenu : https public, ou vide -- champ absent compris. */
    private fun String?.httpsPublique(): String? = Adresses.httpsPublique(this?.takeIf { it.isNotBlank() })
}
