package fr.talraria.aceradios.coeur

import java.text.Normalizer

/**
 * Normalisation « recherche » d'une radio : sans accents, en minuscules, séparateurs → espaces.
 * Appliquée au nom, au résumé et au libellé du groupe.
 */
object Recherche {
    private val MARQUES = Regex("")
    private val SEPARATEURS = Regex("")

    fun normaliser(texte: String): String {
        val n = Normalizer.normalize(texte, Normalizer.Form.NFD)
        val sans = MARQUES.replace(n, "")
            .replace("", "").replace("", "").replace("", "").replace("", "")
            .replace("", "ss")
            .lowercase()
        return SEPARATEURS.replace(sans, " ").trim()
    }

    /**
     * Normalise la requête puis vérifie que chacun de ses mots est présent dans le nom, le résumé
     * ou le groupe de la radio. Une requête sans mot correspond à tout.
     */
    fun correspond(station: Station, libelleGroupe: String, requete: String): Boolean {
        val mots = mots(requete)
        if (mots.isEmpty()) return true
        val foin = normaliser("${station.nom} ${station.resume} $libelleGroupe")
        return mots.all { contient(foin, it) }
    }

    fun mots(requete: String): List<String> =
        normaliser(requete).split(' ').filter(String::isNotEmpty)

    /**
     * Vrai si le mot est « dans le foin » (normalisé). En mode tolérant, un mot d'au moins 5
     * caractères peut aussi ressembler, à une faute de frappe près, à un mot du foin ou à son début.
     */
    fun contient(foin: String, mot: String, tolerant: Boolean = true): Boolean {
        if (foin.contains(mot)) return true
        if (!tolerant || mot.length < 5) return false
        // Candidats auxquels confronter le mot : chaque mot du foin, entier ou coupé à la longueur du mot.
        for (voisin in foin.split(' ')) {
            if (voisin.length < mot.length - 1) continue
            if (proche(mot, voisin) || proche(mot, voisin.take(mot.length))) return true
        }
        return false
    }

    /**
     * Ressemblance = distance d'édition ≤ 1 (substitution, insertion, suppression ou transposition
     * de deux lettres voisines), en temps linéaire, sans matrice.
     */
    internal fun proche(a: String, b: String): Boolean {
        if (a == b) return true
        if (Math.abs(a.length - b.length) > 1) return false                   // distance d'édition > 1
        var i = 0
        while (i < Math.min(a.length, b.length) && a[i] == b[i]) i++
        return when {
            a.length == b.length -> {
                val aReste = a.substring(i + 1); val bReste = b.substring(i + 1) // une substitution
                if (aReste == bReste) return true
                // ou une transposition de deux lettres voisines
                i + 1 < a.length && a[i] == b[i + 1] && a[i + 1] == b[i] && a.substring(i + 2) == b.substring(i + 2)
            }
            // une insertion/suppression : le reste de a doit suivre b sans i, ou inversement
            a.length > b.length -> a.substring(i + 1) == b.substring(i)
            else -> a.substring(i) == b.substring(i + 1)
        }
    }
}
