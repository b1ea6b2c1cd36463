/*
 * Turns an HTML description into a list of BlocDescription blocks built from text and link
 * fragments. analyser removes comments, content-less elements and a cut-off final tag, then passes
 * the text to a single-use Constructeur. Constructeur walks the tags in order while holding state:
 * bold and italic depths, the open link, a stack of lists and the kind of block being built. Text
 * between tags is decoded with EntitesHtml and its whitespace collapsed. Every link target,
 * whether from an href or a bare URL, must pass adresseSure. borner is a separate helper that
 * trims a description and caps its length.
 */
package fr.talraria.aceradios.coeur.emissions

/**
 * Sanitize et rend une description HTML en blocs de fragments texte sûrs.
 *
 * On ne conserve que des liens sûrs et quelques structures simples (paragraphes, titres, listes) ; aucune
 * balise n'est transmise telle quelle à l'interface.
 */
object DescriptionHtml {

    /**
     * faire stops as soon as this many blocks exist.
     */
    const val MAX_BLOCS = 1_000

    /** Longueur maximale par défaut d'une description bornée par [borner]. */
    const val MAX_COMPLET = 20_000

    /**
     * Group 1 is the slash, group 2 the tag name and group 3 the attributes. A quoted attribute
     * value may contain '>' without ending the tag.
     */
    private val BALISE = Regex("<(/?)([A-Za-z][A-Za-z0-9]*)((?:\"[^\"]*\"|'[^']*'|[^>\"'])*)>")
    /**
     * An unclosed comment removes everything up to the end of the text.
     */
    private val COMMENTAIRE = Regex("<!--[\\s\\S]*?(-->|$)")
    /**
     * The backreference \1 requires a closing tag with the same name, and an unclosed element
     * removes the rest of the text. The lookahead keeps names such as "styled" from matching
     * "style".
     */
    private val SANS_CONTENU =
        Regex("(?is)<(script|style|noscript|iframe|object|template|svg|head)(?=[\\s>/])[\\s\\S]*?(</\\1\\s*>|$)")
    /**
     * Only a '<' followed by a letter, '/' or '!' counts, so plain text such as "a < b" is kept.
     */
    private val FIN_COUPEE = Regex("<[A-Za-z/!][^>]*$")
    private val FIN_BORNE = Regex("<[^>]*$")
    /**
     * Unlike BALISE, this allows spaces around '<' and '/'. It only decides whether raw mode is
     * used.
     */
    private val BLOCS_HTML = Regex("(?i)<\\s*/?\\s*(p|div|br|ul|ol|li|h[1-6]|blockquote)(?=[\\s/>])")
    private val HREF = Regex("(?i)\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
    private val URL_NUE = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)
    private val ESPACES = Regex("[ \\t\\r\\n\\u000c]+")
    /**
     * This leaves out '\n', so raw mode keeps line breaks.
     */
    private val ESPACES_BRUTS = Regex("[ \\t\\r\\u000c]+")
    private val AUTOUR_SAUT = Regex(" ?\\n ?")

    /**
     * Nettoie les espaces de bord et borne la longueur du HTML. Une balise ou une entité coupée à la borne
     * est retirée, et une ellipse signale la troncature.
     */
    fun borner(html: String?, max: Int = MAX_COMPLET): String? {
        if (html == null) return null
        val nettoye = html.trim()
        if (nettoye.isEmpty()) return null
        if (nettoye.length <= max) return nettoye

        // Taking max - 1 characters leaves room for the ellipsis, so the result stays within max.
        // For example, max = 10 keeps at most 9 characters plus "…".
        val debut = nettoye.take(max - 1)
            .replace(FIN_BORNE, "")
            // Évite de reconstituer une entité potentielle juste au bord de la borne technique.
            .replace(Regex("&[A-Za-z#0-9]{0,9}$"), "")
            .trimEnd()
        // L'ellipse signale que la fin de la description a été tronquée.
        return "$debut…"
    }

    /** Refuse les schémas autres que HTTP(S), les URL ambiguës et les autorités sans lettre ni chiffre. */
    fun adresseSure(brute: String?): String? {
        val nettoyee = brute?.trim() ?: return null
        // Addresses longer than 2,000 characters are rejected.
        if (nettoyee.length > 2_000) return null
        if (nettoyee.any { it.isWhitespace() || it.isISOControl() }) return null
        val horsSchema = when {
            nettoyee.startsWith("https://", ignoreCase = true) -> nettoyee.substring(8)
            nettoyee.startsWith("http://", ignoreCase = true) -> nettoyee.substring(7)
            else -> return null
        }
        val autorite = horsSchema.substringBefore('/').substringBefore('?').substringBefore('#')
        if (autorite.isEmpty() || autorite.contains('@') || autorite.contains('\\')) return null
        if (autorite.none(Char::isLetterOrDigit)) return null
        // The trimmed input is returned unchanged, including the case of its scheme.
        return nettoyee
    }

    fun analyser(html: String?): List<BlocDescription> {
        if (html.isNullOrBlank()) return emptyList()
        val sansCommentaires = COMMENTAIRE.replace(html, "")
        // Comments are removed first, so a "<script" inside a comment cannot swallow the text that
        // follows it.
        val source = FIN_COUPEE.replace(SANS_CONTENU.replace(sansCommentaires, ""), "")
        // Sans aucune balise de bloc, le texte est traité comme brut et ses sauts de ligne sont conservés.
        return Constructeur(!BLOCS_HTML.containsMatchIn(source)).faire(source)
    }

    private class Constructeur(private val brut: Boolean) {
        /**
         * These are depth counters, so nested <b><strong> needs two closing tags before bold ends.
         * A stray closing tag is clamped at 0.
         */
        private var gras = 0
        private var italique = 0
        /**
         * While this is non-null, text is collected into texteLien instead of becoming fragments.
         */
        private var lien: String? = null
        private var niveauTitre = 0
        private var puce: String? = null
        private val blocs = ArrayList<BlocDescription>()
        private var fragments = ArrayList<Fragment>()
        private var genre = GenreBloc.PARAGRAPHE
        private var texteLien = StringBuilder()

        /** Pour chaque liste ouverte : 1 si elle est ordonnée (0 sinon), puis le compteur de ses éléments. */
        private val listes = ArrayList<IntArray>()

        fun faire(src: String): List<BlocDescription> {
            var derniereFin = 0
            for (correspondance in BALISE.findAll(src)) {
                // Text before each tag is added first, so it uses the formatting that was in
                // effect before the tag changes it.
                texte(src.substring(derniereFin, correspondance.range.first))
                derniereFin = correspondance.range.last + 1

                val fermante = correspondance.groupValues[1] == "/"
                val nom = correspondance.groupValues[2].lowercase()
                balise(fermante, nom, correspondance.groupValues[3])

                // This returns without flushing the pending block, so its fragments are dropped.
                if (blocs.size >= MAX_BLOCS) return blocs
            }
            texte(src.substring(derniereFin))
            // This flushes the trailing text into a final block.
            fermerBloc()
            return blocs.take(MAX_BLOCS)
        }

        private fun balise(fermante: Boolean, nom: String, attributs: String) {
            // Unknown tags such as span are ignored, but their inner text is still kept. Only h1
            // to h6 are handled in the else branch.
            when (nom) {
                "strong", "b" -> gras = maxOf(0, gras + if (fermante) -1 else 1)
                "i", "em" -> italique = maxOf(0, italique + if (fermante) -1 else 1)
                "br" -> if (!fermante) ajouter("\n")
                "p", "div", "blockquote" -> fermerBloc()
                "ul", "ol" -> {
                    fermerBloc()
                    if (fermante) {
                        // An unmatched closing list tag leaves the stack untouched.
                        if (listes.isNotEmpty()) listes.removeAt(listes.lastIndex)
                    } else {
                        listes.add(intArrayOf(if (nom == "ol") 1 else 0, 0))
                    }
                }
                "li" -> {
                    fermerBloc()
                    if (!fermante) {
                        val liste = listes.lastOrNull()
                        // The counter is incremented before the bullet is built, so the first item
                        // gets "1.". An li outside any list gets "•".
                        liste?.let { it[1] += 1 }
                        genre = GenreBloc.ELEMENT
                        puce = if (liste?.getOrNull(0) == 1) "${liste[1]}." else "•"
                    }
                }
                "a" -> {
                    // Links do not nest, so a new <a> closes the one currently open.
                    fermerLien()
                    if (!fermante) ouvrirLien(attributs)
                }
                else -> {
                    val niveau = nom.takeIf {
                        it.length == 2 && it[0] == 'h' && it[1] in '1'..'6'
                    }?.get(1)?.minus('0')
                    if (niveau != null) {
                        fermerBloc()
                        if (!fermante) {
                            genre = GenreBloc.TITRE
                            niveauTitre = niveau
                        }
                    }
                }
            }
        }

        private fun ouvrirLien(attributs: String) {
            // This uses the first non-empty value among the double-quoted, single-quoted and
            // unquoted forms.
            val brute = HREF.find(attributs)?.groupValues?.let { groupes ->
                groupes[1].ifEmpty { groupes[2].ifEmpty { groupes[3] } }
            }
            // Entities are decoded before the check, so "&amp;" in an href becomes "&" in the
            // target.
            lien = adresseSure(brute?.let { EntitesHtml.decoder(it) })
            texteLien = StringBuilder()
        }

        private fun fermerLien() {
            val cible = lien ?: return
            lien = null
            val libelle = ESPACES.replace(texteLien.toString(), " ").trim()
            // An empty label is replaced by the target itself.
            fragments.add(Fragment.Lien(libelle.ifEmpty { cible }, cible))
            texteLien = StringBuilder()
        }

        private fun texte(brutTexte: String) {
            if (brutTexte.isEmpty()) return
            val texteDecode = EntitesHtml.decoder(brutTexte)
            val normalise = if (brut) {
                // For example, "a  \n  b" becomes "a \n b" and then "a\nb".
                AUTOUR_SAUT.replace(ESPACES_BRUTS.replace(texteDecode, " "), "\n")
            } else {
                ESPACES.replace(texteDecode, " ")
            }
            ajouter(normalise)
        }

        /** Ajoute du texte au lien ouvert, ou au bloc courant en rendant cliquables les URL nues sûres. */
        private fun ajouter(t: String) {
            if (lien != null) {
                // Link labels are kept on one line.
                texteLien.append(t.replace('\n', ' '))
                return
            }
            if (t.isEmpty()) return
            var debut = 0
            for (correspondance in URL_NUE.findAll(t)) {
                val adresse = correspondance.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '»', '"', '\'')
                // A rejected URL is skipped, and debut is unchanged, so it stays as plain text.
                val cible = adresseSure(adresse) ?: continue
                pousserTexte(t.substring(debut, correspondance.range.first))
                fragments.add(Fragment.Lien(cible, cible))
                debut = correspondance.range.first + adresse.length
            }
            pousserTexte(t.substring(debut))
        }

        private fun pousserTexte(t: String) {
            if (t.isEmpty()) return
            val precedent = fragments.lastOrNull()
            // Consecutive text with the same bold and italic flags is merged into one fragment.
            if (precedent is Fragment.Texte && precedent.gras == (gras > 0) && precedent.italique == (italique > 0)) {
                fragments[fragments.lastIndex] = precedent.copy(texte = precedent.texte + t)
                return
            }
            fragments.add(Fragment.Texte(t, gras > 0, italique > 0))
        }

        private fun fermerBloc() {
            // A link that is still open is closed first, so its fragment ends up in this block.
            fermerLien()
            val nettoyes = nettoyer(fragments)
            // An empty block is dropped, but the state below is still reset.
            if (nettoyes.isNotEmpty()) {
                blocs += BlocDescription(
                    genre,
                    when (genre) {
                        GenreBloc.TITRE -> niveauTitre
                        // For a list item, the level is the current list depth, with a minimum of
                        // 1.
                        GenreBloc.ELEMENT -> listes.size.coerceAtLeast(1)
                        else -> 0
                    },
                    puce,
                    nettoyes,
                )
            }

            fragments = ArrayList()
            genre = GenreBloc.PARAGRAPHE
            niveauTitre = 0
            puce = null
        }

        /**
         * Only the first and last fragments are trimmed, and only if they are text. For example,
         * [" ", Lien] becomes ["", Lien] and then [Lien].
         */
        private fun nettoyer(f: List<Fragment>): List<Fragment> {
            if (f.isEmpty()) return f
            val nettoyes = f.toMutableList()

            val premier = nettoyes.first() as? Fragment.Texte
            if (premier != null) nettoyes[0] = premier.copy(texte = premier.texte.trimStart())

            val dernier = nettoyes.last() as? Fragment.Texte
            if (dernier != null) nettoyes[nettoyes.lastIndex] = dernier.copy(texte = dernier.texte.trimEnd())

            return nettoyes.filterNot { it is Fragment.Texte && it.texte.isEmpty() }
        }
    }
}
