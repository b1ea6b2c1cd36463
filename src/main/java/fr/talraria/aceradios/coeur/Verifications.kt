package fr.talraria.aceradios.coeur

object Verifications {

    /** Nom de la ressource qui porte les vérifications. */
    const val FICHIER = "verifications.json"

    // Identifiant : minuscules ASCII, chiffres et tirets, 40 caractères au
    // plus, sans tiret en tête.
    private val IDENTIFIANT = Regex("^[a-z0-9][a-z0-9-]{0,39}$")

    /** Texte JSON -> liste aplatie. Un thème porte un bloc `verifications` ;
        les cases remontent dans l'ordre, dédoublonnées par identifiant.
        Une case sans identifiant valide ou sans `faire` non vide est ignorée. */
    fun lire(texte: String?): List<Verification> {
        if (texte.isNullOrBlank()) return emptyList()
        // A null parse or a non-object root yields an empty list.
        val racine = analyser(texte)?.objet() ?: return emptyList()
        val format = racine.entier("format")
        // A missing format is read as format 1; any other value empties the whole result rather
        // than reading it partially.
        if (format != null && format != 1L) return emptyList() // seul le format 1 est lu
        // Across themes, the first case with a given id wins; later duplicates are dropped.
        return racine["themes"].liste().orEmpty()
            .mapNotNull { it.objet() }
            .flatMap { theme ->
                val nom = theme.texte("theme")?.trim().orEmpty()
                theme["verifications"].liste().orEmpty()
                    .mapNotNull { it.objet() }
                    .mapNotNull { v ->
                        val id = v.texte("id")?.trim()
                            ?.takeIf { it.matches(IDENTIFIANT) } ?: return@mapNotNull null
                        val faire = v.texte("faire")?.trim()
                            ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                        // A missing attendu becomes an empty string.
                        Verification(id, nom, faire, v.texte("attendu")?.trim().orEmpty())
                    }
            }
            .distinctBy { it.id }
    }

    /** Groupement par thème en préservant l'ordre d'apparition. */
    fun parTheme(liste: List<Verification>): List<Pair<String, List<Verification>>> =
        liste.groupBy { it.theme }.toList()
}
