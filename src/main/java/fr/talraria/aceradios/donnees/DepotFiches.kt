/*
 * Builds and caches three blocks of a track card for an (artist, title) pair. The credits and
 * links come from MusicBrainz recording and work lookups, and the summary from the Wikipedia REST
 * API. Each public method hands bloc a loader. bloc reads the pair's JSON file and returns the
 * cached block when it is fresh. Otherwise it runs the loader and rewrites the whole fiche with
 * that block replaced. Failures are not thrown: they become INTROUVABLE (404 or no id) or
 * INDISPONIBLE (anything else) blocks with a reason text, and are stored like successes.
 */
package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.BlocCredits
import fr.talraria.aceradios.coeur.BlocFiche
import fr.talraria.aceradios.coeur.BlocLiens
import fr.talraria.aceradios.coeur.BlocWikipedia
import fr.talraria.aceradios.coeur.EncodageUrl
import fr.talraria.aceradios.coeur.EtatBloc
import fr.talraria.aceradios.coeur.Fiche
import fr.talraria.aceradios.coeur.LiensPersonne
import fr.talraria.aceradios.coeur.OeuvreFiche
import fr.talraria.aceradios.coeur.Personne
import fr.talraria.aceradios.coeur.RecordingFiche
import fr.talraria.aceradios.coeur.SurNosRadios
import fr.talraria.aceradios.coeur.ReponseTiers
import fr.talraria.aceradios.coeur.TitreMusicBrainz
import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.chaine
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Les fiches des titres ([Fiche]) : crédits (MusicBrainz), page Wikipédia et liens (auteur,
 * producteur, leurs autres titres et leurs passages sur nos radios). Chaque bloc est gardé dans
 * [dir], un fichier par couple, et relu tant que [Fiche.frais] le dit.
 *
 * [tiers] lit une page tierce (ClientTiers), [jaquette] un chemin du site (DepotMur.chemin),
 * [mbid] l'enregistrement MusicBrainz que DepotMorceaux connaît pour le couple.
 */
class DepotFiches(
    private val dir: File,
    private val tiers: suspend (String) -> ReponseTiers,
    private val jaquette: suspend (String) -> ReponseTiers,
    private val mbid: suspend (String, String) -> String?,
) {
    /**
     * Uses the site's recording id when given, else the one mbid finds; with neither, the block is
     * INTROUVABLE without any request.
     */
    suspend fun credits(artiste: String, titre: String, mbidSite: String?, forcer: Boolean = false): BlocCredits =
        bloc(artiste, titre, forcer, Fiche::credits, { f, b -> f.copy(credits = b) }) { le ->
            val (etat, r) = enregistrement(mbidSite ?: mbid(artiste, titre))
            if (r == null) return@bloc BlocCredits(etat, raison(etat, "MusicBrainz"), le = le)
            // Credits without a name are dropped; if none remain, the searched artist stands alone
            // with a null id.
            val artistes = liste(r["artist-credit"]).orEmpty().mapNotNull { objet(it) }
                .mapNotNull { c -> Personne(chaine(c, "name") ?: return@mapNotNull null, chaine(objet(c["artist"]), "id")) }
            // MusicBrainz gives length in milliseconds, so 215300 becomes 215 s. The year is the
            // first four characters of first-release-date, so "1999-05-12" gives 1999, and a
            // non-numeric start gives null. Works lacking an id or a title are left out.
            BlocCredits(
                EtatBloc.OK,
                recording = RecordingFiche(
                    mbid = chaine(r, "id"),
                    titre = chaine(r, "title") ?: titre,
                    artistes = artistes.ifEmpty { listOf(Personne(artiste, null)) },
                    dureeS = entier(r, "length")?.let { (it / 1000).toInt() },
                    isrc = liste(r["isrcs"]).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content },
                    annee = chaine(r, "first-release-date")?.take(4)?.toIntOrNull(),
                    premiereDate = chaine(r, "first-release-date"),
                ),
                oeuvres = relations(r, "work").mapNotNull { (_, w) ->
                    OeuvreFiche(chaine(w, "id") ?: return@mapNotNull null, chaine(w, "title") ?: return@mapNotNull null)
                },
                le = le,
            )
        }

    suspend fun wikipedia(artiste: String, titre: String, mbidSite: String?, forcer: Boolean = false): BlocWikipedia =
        bloc(artiste, titre, forcer, Fiche::wikipedia, { f, b -> f.copy(wikipedia = b) }) { le ->
            var etat = EtatBloc.INTROUVABLE
            // Up to four requests in this order: fr title, fr artist, en title, en artist. The
            // first accepted summary wins.
            for (langue in LANGUES) for ((sujet, page) in listOf("titre" to titre, "artiste" to artiste)) {
                // Spaces become underscores before the page name is encoded as a single path
                // segment.
                val r = tiers("https://$langue.wikipedia.org/api/rest_v1/page/summary/" + EncodageUrl.segment(page.replace(' ', '_')))
                val o = objet(analyser(r.corps))
                val resume = chaine(o, "extract")
                if (r.code != 200 || resume == null) {
                    // Only a 404 keeps INTROUVABLE. Any other code, or a 200 without extract, sets
                    // INDISPONIBLE for good, so fr 404 then en 503 ends INDISPONIBLE.
                    if (r.code != 404) etat = EtatBloc.INDISPONIBLE
                    continue
                }
                // La page d'un titre ne vaut que si elle nomme l'artiste.
                if (sujet == "titre" && !resume.contains(artiste, ignoreCase = true)) continue
                // The language and title reported by the page take precedence; the URL is
                // content_urls.desktop.page when present.
                return@bloc BlocWikipedia(
                    EtatBloc.OK, sujet = sujet, langue = chaine(o, "lang") ?: langue, titre = chaine(o, "title"),
                    resume = resume, url = chaine(objet(objet(o?.get("content_urls"))?.get("desktop")), "page"), le = le,
                )
            }
            BlocWikipedia(etat, raison(etat, "Wikipédia"), le = le)
        }

    suspend fun liens(artiste: String, titre: String, mbidSite: String?, forcer: Boolean = false): BlocLiens =
        bloc(artiste, titre, forcer, Fiche::liens, { f, b -> f.copy(liens = b) }) { le ->
            val (etat, r) = enregistrement(mbidSite ?: mbid(artiste, titre))
            // Once the recording is found the block is OK, even if no author or producer turns up.
            if (r == null) return@bloc BlocLiens(etat, raison(etat, "MusicBrainz"), le = le)
            // L'auteur vient de l'œuvre, le producteur de l'enregistrement.
            val oeuvre = relations(r, "work").firstNotNullOfOrNull { (_, w) -> chaine(w, "id") }
                ?.let { lire("https://musicbrainz.org/ws/2/work/$it?inc=artist-rels&fmt=json").second }
            // Only the first work relation with an id is fetched. Its failure state is discarded,
            // leaving the author null. The author is the first composer, lyricist or writer
            // relation of that work.
            val auteur = oeuvre?.let { relations(it, "artist").firstOrNull { (role, _) -> role in AUTEURS } }
            // The producer comes from the recording's own artist relations, not the work's.
            val producteur = relations(r, "artist").firstOrNull { (role, _) -> role == "producer" }
            BlocLiens(EtatBloc.OK, auteur = auteur?.let { personne(it, titre) }, producteur = producteur?.let { personne(it, titre) }, le = le)
        }

    /** Une personne des liens : ses autres titres MusicBrainz et leurs passages sur nos radios. */
    private suspend fun personne(relation: Pair<String, JsonObject>, titre: String): LiensPersonne? {
        // A relation whose artist lacks a name or an id gives no person.
        val (role, a) = relation
        val nom = chaine(a, "name") ?: return null
        val id = chaine(a, "id") ?: return null
        // Searches up to ten recordings credited to the name; a failed search just yields no other
        // titles.
        val recherche = lire("https://musicbrainz.org/ws/2/recording?query=" + EncodageUrl.formulaire("artist:\"$nom\"") + "&limit=10&fmt=json").second
        val autres = liste(recherche?.get("recordings")).orEmpty().mapNotNull { objet(it) }
            .mapNotNull { t -> TitreMusicBrainz(chaine(t, "title") ?: return@mapNotNull null, chaine(t, "id") ?: return@mapNotNull null) }
            .filter { !it.titre.equals(titre, ignoreCase = true) }.distinctBy { it.titre }
        // The current title (case ignored) is excluded and duplicate titles kept once. The site is
        // asked only when some remain, and any answer but 200 gives no passages.
        val cases = if (autres.isEmpty()) emptyList() else jaquette(SurNosRadios.chemin(autres.map { it.titre }))
            .takeIf { it.code == 200 }?.let { SurNosRadios.lire(it.corps)?.titres }.orEmpty()
        return LiensPersonne(nom, id, role, cases, autres)
    }

    /** L'enregistrement [id] avec ses relations, ou l'état qui dit pourquoi il manque. */
    private suspend fun enregistrement(id: String?): Pair<EtatBloc, JsonObject?> =
        if (id == null) EtatBloc.INTROUVABLE to null
        else lire("https://musicbrainz.org/ws/2/recording/$id?inc=artist-credits+isrcs+artist-rels+work-rels&fmt=json")

    /**
     * OK needs a 200 whose body parses to a JSON object; a 200 with another body counts as
     * INDISPONIBLE.
     */
    private suspend fun lire(url: String): Pair<EtatBloc, JsonObject?> {
        val r = tiers(url)
        val o = if (r.code == 200) objet(analyser(r.corps)) else null
        return when {
            o != null -> EtatBloc.OK to o
            r.code == 404 -> EtatBloc.INTROUVABLE to null
            else -> EtatBloc.INDISPONIBLE to null
        }
    }

    /** Les relations de [o] vers des [cible] : (type, objet visé). */
    private fun relations(o: JsonObject, cible: String): List<Pair<String, JsonObject>> =
        liste(o["relations"]).orEmpty().mapNotNull { objet(it) }
            .filter { chaine(it, "target-type") == cible }
            .mapNotNull { rel -> (chaine(rel, "type").orEmpty()) to (objet(rel[cible]) ?: return@mapNotNull null) }

    /**
     * Any state but INTROUVABLE gives the unreachable text; the shown callers never pass OK.
     */
    private fun raison(etat: EtatBloc, source: String) =
        if (etat == EtatBloc.INTROUVABLE) "Rien de connu sur $source pour ce titre." else "$source injoignable."

    /** Le bloc gardé s'il est frais (et sans [forcer]), sinon celui de [charger], écrit dans la fiche. */
    private suspend fun <B : BlocFiche> bloc(
        artiste: String,
        titre: String,
        forcer: Boolean,
        garde: (Fiche) -> B?,
        poser: (Fiche, B) -> Fiche,
        charger: suspend (le: Long) -> B,
    ): B {
        // One file per pair, shared by the three blocks.
        val fichier = File(dir, nom(artiste, titre))
        // A missing or unreadable file, or one holding another pair, gives an empty Fiche. Since
        // nom lowercases, "ABBA" and "Abba" share a file, and the write below then replaces the
        // other pair's blocks.
        val fiche = withContext(Dispatchers.IO) { runCatching { Fiche.lire(fichier.readText()) }.getOrNull() }
            ?.takeIf { it.artiste == artiste && it.titre == titre } ?: Fiche(artiste, titre)
        // Seconds; the same value judges freshness and stamps a new block.
        val maintenant = System.currentTimeMillis() / 1000
        garde(fiche)?.takeIf { !forcer && fiche.frais(it, maintenant) }?.let { return it }
        // A failed load is written like a successful one, as charger always returns a block.
        val nouveau = charger(maintenant)
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            // The whole fiche is rewritten with only this block replaced, keeping the other two.
            fichier.writeText(poser(fiche, nouveau).versJson().toString())
        }
        return nouveau
    }

    /**
     * SHA-256 of the lowercased "artiste\ntitre", first 12 bytes as 24 hex characters, plus
     * ".json".
     */
    private fun nom(artiste: String, titre: String): String =
        MessageDigest.getInstance("SHA-256").digest("$artiste\n$titre".lowercase().toByteArray())
            .take(12).joinToString("") { "%02x".format(it) } + ".json"

    private companion object {
        val LANGUES = listOf("fr", "en")
        /**
         * Relation types that count as author in liens.
         */
        val AUTEURS = setOf("composer", "lyricist", "writer")
    }
}
