package fr.talraria.aceradios.coeur.emissions

import java.text.Normalizer
import kotlin.math.abs

/**
 * Reconnaît deux [ExemplaireEpisode] comme **la même émission** : même adresse, même guid, ou
 * même titre avec durée, date et taille concordantes.
 */
object CopiesEpisodes {

    /** Écart maximal de date, en jours, pour deux titres identiques. */
    private const val JOURS_TITRE = 3L

    /** Écart maximal de durée, en secondes, pour deux titres identiques. */
    private const val ECART_TITRE_S = 2L

    /** Écart maximal de durée, en secondes, pour deux guid identiques. */
    private const val ECART_GUID_S = 30L

    /** Longueur minimale du titre normalisé. */
    private const val TITRE_MIN = 15

    /** Longueur minimale du guid. */
    private const val GUID_MIN = 13

    /** Mots de structure d'un titre générique : numéros, jours, mois, articles. */
    private val MOTS_VIDES =
        Regex("\\b(episode|ep|numero|n|no|du|le|la|de|des|et|lundi|mardi|mercredi|jeudi|vendredi|samedi|dimanche|janvier|fevrier|mars|avril|mai|juin|juillet|aout|septembre|octobre|novembre|decembre|\\d+|h|min)\\b")

    /** Lettres ramenées à leur base avant la normalisation NFD. */
    private val AUTRES_LETTRES = mapOf(
        'ł' to 'l', 'ő' to 'o', 'ů' to 'u', 'ğ' to 'g',
        'ș' to 's', 'ț' to 't', 'ą' to 'a', 'ę' to 'e', 'ś' to 's',
        'ź' to 'z', 'ż' to 'z', 'ć' to 'c', 'ń' to 'n',
        'ě' to 'e', 'ň' to 'n', 'ť' to 't', 'ď' to 'd', 'ř' to 'r',
    )

    /** Marques combinantes laissées par la décomposition NFD : les accents. */
    private val MARQUES = Regex("\\p{M}+")
    /**
     * Runs after lowercasing and accent removal, so anything outside a-z0-9 becomes one space. For
     * example, "Épisode 12 — L'été" becomes "episode 12 l ete".
     */
    private val NON_ALNUM = Regex("[^a-z0-9]+")
    /**
     * Strips any scheme, so http and https copies of one file compare equal.
     */
    private val PROTOCOLE = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")

    /** Ce qui fait de deux exemplaires des copies ([indice]). */
    enum class Indice {
        /** Même adresse. */
        ADRESSE,

        /** Même guid, durées proches. */
        GUID,

        /** Même titre normalisé, durée, date et taille concordantes. */
        TITRE,
    }

    /** Le titre en minuscules, sans accents, réduit à ses lettres et chiffres séparés par des
     *  espaces. */
    fun normaliserTitre(titre: String?): String =
        (titre ?: "")
            .lowercase()
            .map { AUTRES_LETTRES[it] ?: it }.joinToString("")
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(MARQUES, "")
            .replace(NON_ALNUM, " ")
            .trim()

    /** Vrai si, privée de ses mots de structure et de ses espaces, la clé garde moins de six
     *  caractères. */
    fun titreGenerique(cle: String): Boolean =
        cle.replace(MOTS_VIDES, "").replace(" ", "").length < 6

    /** L'adresse sans protocole, ancre ni requête, en minuscules ; vide si elle n'a pas de
     *  chemin. */
    fun adresse(url: String?): String {
        val nue = (url ?: "").trim().replaceFirst(PROTOCOLE, "")
            .substringBefore('#').substringBefore('?').lowercase()
        // A bare host such as "cdn.ex/" has no inner slash and gives "", which never matches.
        return if (nue.trim('/').contains('/')) nue else ""
    }

    /** Ce qui fait de [a] et [b] des copies, ou `null` s'ils ne le sont pas. */
    fun indice(a: ExemplaireEpisode, b: ExemplaireEpisode): Indice? {
        val adresse = adresse(a.url)
        // An empty address never matches, so episodes without a usable URL fall through to the
        // guid and title tests.
        if (adresse.isNotEmpty() && adresse == adresse(b.url)) return Indice.ADRESSE

        // The order only decides which Indice is reported when several hold.
        return when {
            memeGuid(a, b) -> Indice.GUID

            memeTitre(a, b) -> Indice.TITRE

            else -> null
        }
    }

    /** Même marque de copie, ou un [Indice] commun. */
    fun sontCopies(a: Episode, b: Episode): Boolean =
        (a.copie != null && a.copie == b.copie) || indice(a.exemplaire(), b.exemplaire()) != null

    /** Une valeur connue : présente et positive. */
    private fun connue(durée: Long?) = durée != null && durée > 0

    private fun memeGuid(a: ExemplaireEpisode, b: ExemplaireEpisode): Boolean {
        val guidA = a.guid ?: return false
        // The guid needs at least 13 characters. An unknown or zero duration on either side does
        // not block the match. For example, 1800 s against 1825 s matches, and 1800 s against 1831
        // s does not.
        return guidA.length >= GUID_MIN && guidA == b.guid &&
            (!connue(a.dureeS) || !connue(b.dureeS) ||
                abs(a.dureeS!! - b.dureeS!!) <= ECART_GUID_S)
    }

    private fun memeTitre(a: ExemplaireEpisode, b: ExemplaireEpisode): Boolean {
        val titre = normaliserTitre(a.titre)
        // Every condition must hold: at least 15 characters, not generic, both durations known and
        // within 2 s, dates strictly under 259200 apart, and equal known byte sizes. A generic
        // title like "episode 12 du 3 mars" reduces to nothing and is rejected.
        return titre.length >= TITRE_MIN && titre == normaliserTitre(b.titre) &&
            !titreGenerique(titre) && connue(a.dureeS) && connue(b.dureeS) &&
            abs(a.dureeS!! - b.dureeS!!) <= ECART_TITRE_S &&
            a.date != null && b.date != null &&
            abs(a.date!! - b.date!!) < JOURS_TITRE * 86_400 &&
            connue(a.octets) && a.octets == b.octets
    }
}
