package fr.talraria.aceradios.coeur

/**
 * Clé de regroupement des pistes : champs normalisés, sans parenthèses,
 * mentions feat. ni marqueurs de version, mots triés pour ignorer leur ordre.
 */
object ClePochette {

  // parenthèses/crochets
  private val PARENTHESES = Regex("")

  // clauses feat./ft./featuring qui restent en fin
  private val FEAT = Regex("""\s+(feat\.?|ft\.?|featuring)\s+.*$""", RegexOption.IGNORE_CASE)

  // "Get Lucky - 2013 Remaster": à partir d’un marqueur de version
  // en fin de titre précédé d’un tiret (on n’entame jamais le titre sans tiret)
  private val VERSION = Regex("""\s+-\s+.*\b(remaster(ed)?|remix|edit|version|mix|live|mono|stereo|acoustic|acoustique|single|radio)\b.*$""", RegexOption.IGNORE_CASE)

  // mots de version restant après normalisation
  private val MOTS_VERSION = Regex("""\b(\d{4} remaster(ed)?|remastered|remaster|radio edit|single version|album version|original mix)\b""")

  // jetons ignorés
  private val LIAISONS = setOf("", "", "", "", "", "")

  fun champ(s: String): String =
      MOTS_VERSION.replace(
          Recherche.normaliser(
      FEAT.replace(
        VERSION.replace(PARENTHESES.replace(s, " "), ""),
        ""
      )),
      " "
    )
      .split(*charArrayOf())
      .filter { it.isNotEmpty() && it !in LIAISONS }
      .sorted()
      .joinToString(" ")

  /** clé du groupe : champs normalisés, ordre-indépendants, joints par « | ». */
  fun cle(artiste: String, titre: String): String {
    val a = champ(artiste)
    val t = champ(titre)
    // repli sur la clé du titre si tout est vide
    return if (a.isEmpty() && t.isEmpty()) Titre(artiste, titre).cle
    else listOf(a, t).sorted().joinToString("|")
  }
}
