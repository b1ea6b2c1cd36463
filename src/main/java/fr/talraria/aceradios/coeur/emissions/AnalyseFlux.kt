package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.Adresses
import java.util.concurrent.ConcurrentHashMap

/**
 * Lecteur minimal des flux podcast (RSS et Atom). Il ne se veut pas un parseur XML
 * général : les items sont extraits par expressions régulières.
 */
object AnalyseFlux {

    /**
     * The lookahead keeps longer names such as `<itemref>` from matching, and `\1` makes the
     * closing tag match the opening name.
     */
    private val ELEMENT = Regex("<(item|entry)(?=[\\s>])[^>]*>([\\s\\S]*?)</\\1\\s*>", RegexOption.IGNORE_CASE)
    private val DEBUT_ELEMENT = Regex("<(item|entry)(?=[\\s>])", RegexOption.IGNORE_CASE)
    private val EXTENSION_AUDIO = Regex("\\.(mp3|m4a|aac|ogg|oga|opus|wav|flac)$", RegexOption.IGNORE_CASE)
    private val CDATA = Regex("<!\\[CDATA\\[([\\s\\S]*?)]]>")
    private val ENTITE = Regex("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);")
    private val motifs = ConcurrentHashMap<String, Regex>()

    fun lire(xml: String): List<Episode> =
        ELEMENT.findAll(xml).mapNotNull { episode(it.groupValues[2]) }.toList()

    /**
     * Also returns the offset just after the closing tag, so scanning can resume there.
     */
    internal fun premierBloc(texte: CharSequence): Pair<String, Int>? =
        ELEMENT.find(texte)?.let { it.groupValues[2] to it.range.last + 1 }

    /**
     * Returns -1 when the text holds no episode start.
     */
    internal fun debutDesEpisodes(texte: CharSequence): Int =
        DEBUT_ELEMENT.find(texte)?.range?.first ?: -1

    internal fun episodeDeBloc(bloc: String): Episode? = episode(bloc)

    /** La portion du document qui précède le premier épisode, où se trouve l’en-tête du flux. */
    private fun entete(xml: String): String {
        // Without any episode, the whole document counts as the header.
        val premierItem = DEBUT_ELEMENT.find(xml)?.range?.first ?: xml.length
        return xml.substring(0, premierItem)
    }

    /** Titre du podcast, lu dans l’en-tête du flux (évite de le confondre avec un titre d’épisode). */
    fun titreFlux(xml: String): String? =
        balise(entete(xml), "title").takeIf { !it.isNullOrBlank() }

    /** Description du podcast, celle du canal et non celle d’un épisode. */
    fun descriptionFlux(xml: String): String? = NotesTexte.abreger(descriptionBrute(xml), 700)

    internal fun descriptionBrute(xml: String): String? {
        val enTete = entete(xml)
        return listOf("description", "itunes:summary", "subtitle", "itunes:subtitle")
            .firstNotNullOfOrNull { balise(enTete, it)?.takeIf(String::isNotBlank) }
    }

    /** Visuel du podcast, lu dans l’en-tête du flux. */
    fun imageFlux(xml: String): String? {
        val enTete = entete(xml)
        val image = attribut(enTete, "itunes:image", "href")
            ?: balise(enTete, "image")?.let { balise(it, "url") }
        return Adresses.httpsPublique(image?.let(AnalyseFlux::https))
    }

    private fun episode(bloc: String): Episode? {
        // A block without a playable audio link or a non-blank title is not an episode.
        val audio = son(bloc) ?: return null
        val titre = balise(bloc, "title").takeIf { !it.isNullOrBlank() } ?: return null
        val identite = balise(bloc, "guid") ?: balise(bloc, "id")
        val duree = ValeursFlux.duree(balise(bloc, "itunes:duration"))
        val date = ValeursFlux.date(
            balise(bloc, "pubDate") ?: balise(bloc, "published") ?: balise(bloc, "dc:date") ?: balise(bloc, "updated")
        )
        val typeBrut = balise(bloc, "itunes:episodeType")?.lowercase()?.takeIf { it.isNotBlank() }
        val visuel = Adresses.httpsPublique(attribut(bloc, "itunes:image", "href")?.let(AnalyseFlux::https))
        val chapitres = Adresses.httpsPublique(attribut(bloc, "podcast:chapters", "url")?.let(AnalyseFlux::https))
        val notesEpisode = notes(bloc)
        // The duration is passed in milliseconds (90 s gives 90000). A size of zero or a
        // non-numeric size becomes null.
        return Episode(
            id = identite?.takeIf { it.isNotBlank() } ?: audio,
            titre = titre,
            date = date,
            dureeS = duree,
            type = typeBrut,
            url = audio,
            image = visuel,
            chapitres = chapitres,
            pubs = NotesPub.plages(notesEpisode, duree?.let { it * 1_000L }),
            notes = NotesTexte.abreger(notesEpisode),
            octets = attribut(bloc, "enclosure", "length")?.toLongOrNull()?.takeIf { it > 0L }
        )
    }

    internal fun notes(bloc: String): String? = listOf(
        "content:encoded", "description", "itunes:summary", "summary", "content"
    ).firstNotNullOfOrNull { balise(bloc, it)?.takeIf(String::isNotBlank) }

    private fun son(bloc: String): String? {
        val candidats = balisesVides(bloc, "enclosure").map { it["url"] to it["type"] } +
            balisesVides(bloc, "link")
                .filter { it["rel"] == "enclosure" }
                .map { it["href"] to it["type"] } +
            balisesVides(bloc, "media:content").map { it["url"] to it["type"] }
        return candidats.firstNotNullOfOrNull { (url, type) ->
            if (url == null || !audio(url, type)) return@firstNotNullOfOrNull null
            Adresses.httpsPublique(https(decoder(url).trim()))
        }
    }

    /**
     * A declared type takes precedence. `application/octet-stream` or a missing type falls back to
     * the path extension, so `a.mp3?x=1` counts as audio.
     */
    private fun audio(url: String, type: String?): Boolean = when {
        !type.isNullOrBlank() -> {
            val categorie = type.lowercase()
            categorie.startsWith("audio/") ||
                categorie == "application/ogg" ||
                (categorie == "application/octet-stream" && EXTENSION_AUDIO.containsMatchIn(chemin(url)))
        }
        else -> EXTENSION_AUDIO.containsMatchIn(chemin(url))
    }

    private fun chemin(url: String): String = url.substringBefore('?').substringBefore('#')

    private fun https(u: String): String =
        if (u.startsWith("http://", ignoreCase = true) && !Adresses.estPosteDeDev(u)) "https://" + u.substring(7)
        else u

    /** Contenu d’une balise (première occurrence), CDATA et entités HTML décodés. */
    internal fun balise(bloc: String, nom: String): String? {
        // The `(?<!/)` skips self-closing tags like `<title/>`, which have no content.
        val motif = motif("b:$nom") {
            "<${Regex.escape(nom)}(?=[\\s>])[^>]*?(?<!/)>([\\s\\S]*?)</${Regex.escape(nom)}\\s*>"
        }
        val contenu = motif.find(bloc)?.groupValues?.get(1) ?: return null
        return decoder(contenu).trim()
    }

    /** Premier attribut trouvé parmi les balises ouvrantes de ce nom. */
    internal fun attribut(bloc: String, nom: String, attr: String): String? =
        balisesVides(bloc, nom).firstNotNullOfOrNull { it[attr] }

    private fun balisesVides(bloc: String, nom: String): List<Map<String, String>> {
        // `/` is accepted after the name so `<enclosure .../>` matches; group 1 may then end with
        // `/`, which the attribute scan ignores.
        val motif = motif("v:$nom") { "<${Regex.escape(nom)}(?=[\\s/>])([^>]*)>" }
        return motif.findAll(bloc).map { attributs(it.groupValues[1]) }.toList()
    }

    /**
     * The "b:" and "v:" prefixes keep the two patterns built for one tag name apart in the shared
     * cache.
     */
    private fun motif(cle: String, source: () -> String): Regex = motifs.getOrPut(cle) {
        Regex(source(), RegexOption.IGNORE_CASE)
    }

    private val ATTRIBUT = Regex("([A-Za-z_:][-A-Za-z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")

    /**
     * Attribute names are lowercased, so lookups must use lowercase names; values are compared as
     * written.
     */
    private fun attributs(texte: String): Map<String, String> = buildMap {
        ATTRIBUT.findAll(texte).forEach { m ->
            val valeur = m.groupValues[2].ifEmpty { m.groupValues[3] }
            put(m.groupValues[1].lowercase(), decoder(valeur).trim())
        }
    }

    /**
     * The CDATA body is re-escaped so the entity pass below restores it literally: `&lt;` becomes
     * `&amp;lt;`, then `&lt;` again, and `<` round-trips the same way.
     */
    internal fun decoder(texte: String): String {
        // Le contenu d’un CDATA est retiré tel quel, sans interprétation d’entités :
        // un `&lt;` y reste écrit `&lt;`.
        var decode = CDATA.replace(texte) { r ->
            r.groupValues[1].replace("&", "&amp;").replace("<", "&lt;")
        }
        // Entities are decoded in a single pass, so `&amp;lt;` gives `&lt;`, not `<`.
        decode = ENTITE.replace(decode) { r ->
            when (val entite = r.groupValues[1]) {
                "lt" -> "<"
                "gt" -> ">"
                "amp" -> "&"
                "quot" -> "\""
                "apos" -> "'"
                "nbsp" -> " "
                else -> {
                    val point = when {
                        entite.startsWith("#x") -> entite.substring(2).toIntOrNull(16)
                        entite.startsWith("#") -> entite.substring(1).toIntOrNull()
                        else -> null
                    }
                    // An out-of-range code point such as `&#x110000;`, or digits too long for an
                    // Int, leaves the entity text unchanged.
                    if (point != null && Character.isValidCodePoint(point)) String(Character.toChars(point)) else r.value
                }
            }
        }
        return decode
    }

}
