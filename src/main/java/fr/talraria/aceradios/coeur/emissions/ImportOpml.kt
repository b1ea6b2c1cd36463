package fr.talraria.aceradios.coeur.emissions

/**
 * Lecture d'un export **OPML** : on en tire les paires (titre, adresse du flux).
 *
 * Lecture souple (attributs d'`<outline>` lus un à un, valeurs décodées) plutôt qu'un
 * analyseur strict. On ne retient que les outlines portant une adresse de flux exploitable, et les
 * doublons d'adresse sont écartés. Plafonné à [MAX] abonnements par fichier.
 */
object ImportOpml {
    const val MAX = 300

    //  1 : contenu des attributs d'une balise `<outline>`.
    private val OUTLINE = Regex("""<outline\b([^>]*?)/?>""", RegexOption.IGNORE_CASE)
    private val ATTRIBUT = Regex("")

    fun lire(texte: String): List<AbonnementOpml> {
        val vus = HashSet<String>()
        val resultat = ArrayList<AbonnementOpml>()
        for (m in OUTLINE.findAll(texte)) {
            val attributs = ATTRIBUT.findAll(m.groupValues[1]).associate { a ->
                a.groupValues[1].lowercase() to AnalyseFlux.decoder(a.groupValues[2].ifEmpty { a.groupValues[3] }).trim()
            }
            val adresse = EmissionsPerso.adresseFlux(attributs[""]) ?: continue
            val titre = (attributs["title"] ?: attributs["text"])
                ?.takeIf { it.isNotBlank() } ?: adresse.substringAfter("://").substringBefore('/')
            if (vus.add(adresse)) resultat += AbonnementOpml(titre, adresse)
            if (resultat.size >= MAX) break
        }
        return resultat
    }
}
