package fr.talraria.aceradios.coeur

import java.net.URLEncoder
import kotlin.text.Charsets

/** URL du classement public, le filtre sérialisé en paramètres d'URI. */
object Classement {
    const val CHEMIN = "/api/v1/classement.php"

    fun url(base: String, f: FiltreClassement): String {
        val parties = buildList {
            // periode is always added, so the query after "?" is never empty.
            add("periode=${f.periode.code}")
            // Blank values are left out rather than sent as empty parameters.
            f.groupe?.takeIf { it.isNotBlank() }?.let { add("groupe=${encoder(it)}") }
            f.station?.takeIf { it.isNotBlank() }?.let { add("station=${encoder(it)}") }
            if (f.musicales) add("musicales=1")
        }
        return base.trimEnd('/') + CHEMIN + "?" + parties.joinToString("&")
    }

    private fun encoder(v: String): String = URLEncoder.encode(v, Charsets.UTF_8)

    /** Détail d'une carte : « 17 diffusions · 4 radios · 1 récemment ». */
    fun detail(c: CarteClassement): String = buildList {
        add(pluriel(c.diffusions, "diffusion"))
        add(pluriel(c.stationsDistinctes, "radio"))
        c.recentes?.let { add("$it récemment") }
    }.joinToString(" · ")

    /**
     * Plural only above one: "0 diffusion", "1 radio", "2 radios".
     */
    private fun pluriel(n: Int, mot: String): String = "$n $mot${if (n > 1) "s" else ""}"

    /** Bandeau du mode partiel ; null quand le classement est complet. */
    fun bandeau(c: CouvertureClassement): String? {
        if (!c.partiel) return null
        val points = buildList {
            if ("stations" in c.raisons) {
                add("${c.stations} radios sur ${c.stationsFiltre} ont des titres relevés")
            }
            if ("historique" in c.raisons) {
                // Without a known start date, the wording falls back to a generic phrase.
                val debut = c.relevesDepuis?.let { "le ${jourFr(it)}" }
                    ?: "après le début de la période"
                add("relevés commencés $debut")
            }
        }
        return "Classement partiel : ${points.joinToString(" ; ")} " +
            "(${c.diffusions} diffusions, ${c.titres} titres)."
    }

    /** ISO → JJ/MM/AAAA ; une date inconnue du format s'affiche brute plutôt que cassée. */
    internal fun jourFr(iso: String): String {
        // Anchored at the start only, so a trailing time part is ignored; input without a leading
        // date is returned unchanged.
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(iso) ?: return iso
        return "${m.groupValues[3]}/${m.groupValues[2]}/${m.groupValues[1]}"
    }

    /** Message propre des Nouveautés sans contenu repérable. */
    fun nouveautesVides(c: CouvertureClassement): String =
        if (!c.nouveautesPretes) {
            "Pas encore de nouveautés : les relevés ne couvrent pas assez de temps " +
                "pour les repérer."
        } else {
            "Aucune nouveauté sur cette période."
        }

    /**
     * Lien public vers le titre : page du mur. Station incluse quand elle existe.
     * Chaque valeur est tronquée à 200 caractères avant encodage.
     */
    fun lienTitre(c: CarteClassement): String {
        // Truncation counts characters before encoding, so an encoded value can exceed 200: "é"
        // becomes "%C3%A9".
        fun e(s: String): String = URLEncoder.encode(s.take(200), Charsets.UTF_8)
        val art = e(c.artiste)
        val tit = e(c.titre)
        val cle = e(c.cle)
        val st = c.station?.let { "&station=${e(it)}" } ?: ""
        return "https://radio.example/mur.php?artiste=$art&titre=$tit&cle=$cle$st"
    }

}
