package fr.talraria.aceradios.coeur

/** Analyse du flux texte ICY. */
object AnalyseIcy {

    /** Vrai si l'extrait ICY est une publicité (`adw_ad='true'`). */
    fun estPublicite(brut: String?): Boolean =
        brut != null && "adw_ad\\s*=\\s*'true'".toRegex(RegexOption.IGNORE_CASE)
            .containsMatchIn(brut)

    /** Extrait le champ `StreamTitle` d'un extrait ICY brut : d'abord la
     *  forme terminée par `';`, sinon une valeur finissant l'extrait. */
    fun streamTitle(brut: String): String? {
        // The lazy match stops at the first "';". For "StreamTitle='A - B';StreamUrl='';" this
        // gives "A - B".
        val avecBourrage = "StreamTitle='(.*?)';".toRegex(RegexOption.DOT_MATCHES_ALL)
            .find(brut)
        if (avecBourrage != null) return avecBourrage.groupValues[1]
        // Greedy match anchored at the end of the trimmed text, for an extract with no closing
        // ";".
        return "StreamTitle='(.*)'$".toRegex(RegexOption.DOT_MATCHES_ALL)
            .find(brut.trim())?.groupValues?.get(1)
    }

    /** Titre d'une métadonnée ICY, séparé selon la forme usuelle
     *  « Artiste - Titre ». `null` sur une publicité ou sans titre. */
    fun titre(streamTitle: String?, brut: String?, nomStation: String): Titre? {
        // The ad marker in the raw text wins even when a title is present.
        if (estPublicite(brut)) return null
        val texte = Nettoyage.texte(streamTitle ?: brut?.let(::streamTitle))
        if (texte.isEmpty() || Nettoyage.estPub(texte)) return null
        // Only the first " - " splits: "A - B - C" gives artist "A" and title "B - C".
        val sep = texte.indexOf(" - ")
        return when {
            sep < 0 -> Nettoyage.titre("", texte, nomStation)
            else -> Nettoyage.titre(
                texte.substring(0, sep),
                texte.substring(sep + 3),
                nomStation,
            )
        }
    }
}
