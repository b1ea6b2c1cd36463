package fr.talraria.aceradios.coeur

import kotlin.text.Regex

/**
 * Détection des « titres » qui ne sont PAS une vraie chanson diffusée : jingles, publicités, émissions
 * remontés par le flux comme des titres. Critères :
 *  - titre vide ;
 *  - le titre ou l'interprète EST le nom de la station ou du groupe ;
 *  - le titre contient un mot-clé de promo/antenne, sans interprète ou avec l'interprète = station/groupe ;
 *  - le titre ou l'interprète entier est un mot-clé.
 *
 * Comparaisons faites sur les chaînes normalisées par [Recherche.normaliser].
 */
object FauxTitres {
    // Mots de promo/antenne ; \b évite les faux positifs à l'intérieur d'un mot.
    private val MOTS = Regex("""\b(jingle|pub|publicite|emission|flash info|journal|meteo|infos?|identifiant|podcast|en direct|live)\b""")

    /** [nomStation] / [libelleGroupe] : nom de la station + libellé du groupe. */
    fun estFaux(t: Titre, nomStation: String, libelleGroupe: String = ""): Boolean {
        val titre = Recherche.normaliser(t.titre)
        // With an empty artist the tests widen: a title that only starts with a station name, or
        // holds any keyword, is rejected.
        val artiste = Recherche.normaliser(t.artiste)
        // Plusieurs noms possibles (station + groupe) : on les teste tous.
        val noms = listOf(nomStation, libelleGroupe).map { Recherche.normaliser(it) }.filter { it.isNotEmpty() }
        // Titre vide : pas de vrai morceau à compter.
        if (titre.isEmpty()) return true
        // Le « titre » (ou l'interprète) EST le nom de la station / du groupe.
        if (noms.any { n -> titre == n || artiste == n || (artiste.isEmpty() && titre.startsWith(n)) }) return true
        // Un mot-clé de promo/antenne dans le TITRE.
        if (MOTS.containsMatchIn(titre)) {
            // With a real artist a keyword is not enough here: "Journal intime" by an artist is
            // kept. Only a whole-string keyword still rejects it below.
            if (artiste.isEmpty()) return true                                   // métadonnée pure, sans interprète
            if (noms.any { n -> artiste == n }) return true                      // interprète = la station/le groupe
        }
        // Toute la chaîne n'est qu'un mot-clé (« PUBLICITE », « EMISSION »…).
        if (MOTS.matches(titre) || MOTS.matches(artiste)) return true
        // Reached only when no test matched, so the title is counted as a real song.
        return false
    }
}
