package fr.talraria.aceradios.coeur.emissions

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Les mots posés sur un épisode gardé, sur une exclusion du tri, et sur
 * ce qu'on lira.
 *
 * Pur Kotlin : pas un mot d'Android ici.
 */
object FicheEmission {

    private val JOUR = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRANCE)
    private val PARIS: ZoneId = ZoneId.of("Europe/Paris")

    /**
     * Les lignes de la liste des épisodes, avec la reprise déjà lue.
     * La position vaut 0 quand rien n'est commencé, ou quand l'épisode
     * est écouté.
     */
    fun lignes(
        copie: CopieFlux,
        suivi: SuiviEmission?,
        avecExtraits: Boolean,
    ): List<LigneEpisode> {
        fun ligne(e: Episode, garde: Boolean, raison: String): LigneEpisode {
            // Un épisode écouté ne se reprend pas : l'état le dit déjà.
            val commence = suivi?.takeUnless { it.estEcoute(e) }
            return LigneEpisode(
                episode = e,
                garde = garde,
                raison = raison,
                ecoute = suivi?.estDepasse(e) == true,
                positionMs = commence?.reprise(e) ?: 0,
            )
        }
        // Kept episodes come first, then excluded ones. The index keeps that order for episodes
        // with the same date.
        return (copie.gardes.map { ligne(it, true, "ok") } +
            (if (avecExtraits) copie.ecartesListe.map { ligne(it.episode, false, it.raison) }
            else emptyList()))
            // Du plus récent au plus ancien ; à date égale, l'ordre d'origine reste.
            .withIndex()
            .sortedWith(compareByDescending<IndexedValue<LigneEpisode>> {
                // Episodes without a date take Long.MIN_VALUE, so they sort after all dated ones
                // in this descending order.
                it.value.episode.date ?: Long.MIN_VALUE
            }.thenBy { it.index })
            .map { it.value }
    }

    /** Le sous-titre d'une ligne : « Écouté », « Commencé », la raison écartée. */
    fun etat(l: LigneEpisode): String? = when {
        // An excluded line shows its exclusion reason, even if it was started or listened to.
        !l.garde -> raison(l.raison)
        // Positions under 5 s count as not started and fall through to the listened check.
        reprendre(l.positionMs) != null -> "Commencé : " + reprendre(l.positionMs)
        l.ecoute -> "Écouté"
        else -> null
    }

    /** L'état de la liste quand il ne reste rien à y mettre. */
    fun videDe(e: Emission, c: CopieFlux): String = when {
        e.sansSon ->
            "Cette émission est une chaîne vidéo : il n'y a pas de son à écouter ici. " +
                "Ouvrez-la sur YouTube."
        else -> vide(c)
    }

    fun vide(c: CopieFlux): String = when {
        c.etat == EtatFlux.VIDE -> "Le flux ne contient aucun épisode."
        c.etat == EtatFlux.REGLES_TROP_STRICTES ->
            "Aucun épisode ne passe le tri : affichez aussi les extraits."
        // With no state, the failure time decides between "nothing to show" and "not responding".
        c.etat == null || c.etat == EtatFlux.INJOIGNABLE ->
            if (c.echecLe <= 0 && c.etat != EtatFlux.INJOIGNABLE)
                "Aucun épisode à montrer."
            else
                "Le flux de cette émission ne répond pas pour l'instant."
        else -> "Aucun épisode à montrer : affichez aussi les extraits."
    }

    /**
     * La raison qu'on lit, à partir de celle que produit le tri.
     *
     * « exclu:<mot> » désigne ce qui a été éliminé par un mot ; ce qui ne
     * correspond à aucune raison connue est dit gardé.
     */
    fun raison(raison: String): String = when {
        raison == "type" -> "Extrait, bande-annonce ou bonus"
        raison == "trop-court" -> "Trop court pour un épisode"
        raison == "trop-long" -> "Trop long pour un épisode"
        raison == "exige-absent" -> "Ne correspond pas à l'émission"
        // Exact reasons are tested before the prefix. Any unknown reason reads "Gardé".
        raison.startsWith("exclu:") -> "Exclu par le mot « ${raison.removePrefix("exclu:")} »"
        else -> "Gardé"
    }

    /** Le jour, à l'heure de Paris ; vide sans date. */
    fun date(secondes: Long?): String {
        if (secondes == null) return ""
        return JOUR.format(Instant.ofEpochSecond(secondes).atZone(PARIS))
    }

    /** L'heure d'un instant, à Paris. */
    private val HEURE = DateTimeFormatter.ofPattern("H 'h' mm")

    fun heure(secondes: Long): String =
        HEURE.format(Instant.ofEpochSecond(secondes).atZone(PARIS))

    /**
     * « 52 min » ou « 1 h 20 », arrondi à la minute ; vide sans durée.
     */
    fun duree(secondes: Long?): String {
        val s = secondes?.takeIf { it > 0 } ?: return ""
        // Rounds to the nearest minute: 89 s gives 1 min, 4770 s gives 80 min, which is "1 h 20".
        // 29 s gives "0 min".
        val min = (s + 30) / 60
        return if (min < 60) "$min min"
        else "${min / 60} h ${"%02d".format(min % 60)}"
    }

    /**
     * « 0:00 », « 3:42 », « 1:02:15 ».
     */
    fun position(ms: Long): String {
        // Negative positions show as 0:00. For example, 3_735_000 ms is 3735 s, which is
        // "1:02:15".
        val s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600
        val min = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, min, sec)
        else "%d:%02d".format(min, sec)
    }

    /**
     * La phrase du bouton ; rien sous cinq secondes.
     */
    fun reprendre(positionMs: Long): String? =
        if (positionMs < 5_000) null else "Reprendre à ${position(positionMs)}"
}
