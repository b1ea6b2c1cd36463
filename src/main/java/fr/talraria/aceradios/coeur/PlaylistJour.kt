package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.json.JsonPrimitive

/**
 * Playlist d'un jour — assemble une journée depuis l'historique local et les
 * titres du site.
 *
 * Le découpage se fait au fuseau de Paris. Les titres non reconnus ont pour clé
 * leur code, ou l'heure de début si le code manque ; deux absences voisines ne
 * deviennent donc pas un seul titre.
 */
object PlaylistJour {

    val PARIS: ZoneId = ZoneId.of("Europe/Paris")
    private val HEURE = DateTimeFormatter.ofPattern("HH:mm")
    private val JOUR = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    private val JOUR_ANNEE = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)

    /** Le jour qui contient un instant, au fuseau de Paris. */
    fun jourDe(epoch: Long): LocalDate = Instant.ofEpochSecond(epoch).atZone(PARIS).toLocalDate()

    /** Les bornes (secondes) d'un jour : [début, fin[, au fuseau de Paris. */
    fun bornes(jour: LocalDate): Pair<Long, Long> {
        // The next midnight is computed instead of adding 86,400 s, so a clock-change day lasts
        // 82,800 or 90,000 s.
        val debut = jour.atStartOfDay(PARIS).toEpochSecond()
        val fin = jour.plusDays(1).atStartOfDay(PARIS).toEpochSecond()
        return debut to fin
    }

    /** Si ce titre s'est joué ce jour-là. */
    fun dans(jour: LocalDate, epoch: Long?): Boolean =
        epoch != null && bornes(jour).let { (debut, fin) -> epoch in debut until fin }

    /** L'heure d'un instant, au fuseau de Paris. */
    fun heure(epoch: Long): String = Instant.ofEpochSecond(epoch).atZone(PARIS).format(HEURE)

    /** Le libellé d'un jour par rapport à [aujourdhui]. */
    fun libelle(jour: LocalDate, aujourdhui: LocalDate): String = when (jour) {
        aujourdhui -> "Aujourd'hui"
        aujourdhui.minusDays(1) -> "Hier"
        else -> {
            // The year is shown only for a day outside the current year.
            val pattern = if (jour.year == aujourdhui.year) JOUR else JOUR_ANNEE
            pattern.format(jour)
        }
    }

    /**
     * Les creux entre deux débuts consécutifs qui dépassent le seuil, du plus
     * récent au plus ancien.
     */
    fun trous(debuts: List<Long>, seuil: Long = SEUIL_TROU): List<Trou> {
        // Input may be unsorted. The gap must be strictly over the threshold: starts 1,800 s apart
        // give no hole, 1,801 s apart give one. The newest-first order matches what intercaler
        // expects.
        return debuts.sorted()
            .zipWithNext()
            .filter { (avant, apres) -> apres - avant > seuil }
            .map { (avant, apres) -> Trou(avant, apres) }
            .reversed()
    }

    /** Place chaque trou avant la première ligne dont le début ne dépasse pas [Trou.avant]. */
    fun <T> intercaler(lignes: List<T>, debut: (T) -> Long?, trous: List<Trou>): List<Element<T>> {
        val sortie = ArrayList<Element<T>>(lignes.size + trous.size)
        var prochain = 0
        for (ligne in lignes) {
            val instant = debut(ligne)
            // Lines must come newest first, like the holes. A hole goes just before the first line
            // that started at or before its lower bound. A line without a start never places a
            // hole. Holes that no line reaches are not emitted.
            while (instant != null && prochain < trous.size && instant <= trous[prochain].avant) {
                sortie += Element.Vide(trous[prochain])
                prochain++
            }
            sortie += Element.Ligne(ligne)
        }
        return sortie
    }

    /** L'adresse d'un jour pour une station. */
    fun url(base: String, station: String, jour: LocalDate): String =
        "$base$CHEMIN?id=${ApiSite.encoder(station)}&jour=$jour"

    /** La fraîcheur d'un jour, en secondes : courte pour aujourd'hui, longue pour
     *  un jour passé. */
    fun fraicheur(jour: LocalDate, aujourdhui: LocalDate): Long =
        if (jour >= aujourdhui) FRAICHEUR_AUJOURDHUI else FRAICHEUR_PASSE

    /** L'écart maximal, en secondes, entre deux relevés d'un même titre pour les fusionner. */
    const val ECART = 180L

    /** Au-delà d'une demi-heure sans relevé, un trou est marqué. */
    const val SEUIL_TROU = 1800L

    /** Le chemin de l'endpoint « playlist.php ». */
    const val CHEMIN = "/api/v1/playlist.php"

    /** La fraîcheur d'un jour déjà passé : une heure. */
    const val FRAICHEUR_PASSE = 3_600L

    /** La fraîcheur d'aujourd'hui : cinq minutes. */
    const val FRAICHEUR_AUJOURDHUI = 300L

    /** Un trou dans la musique, en secondes d'horloge. */
    data class Trou(val avant: Long, val apres: Long) {
        /** La phrase du trou : l'heure des deux bornes. */
        val libelle: String get() = "pas de relevé entre ${heure(avant)} et ${heure(apres)}"
    }

    /** Une ligne, ou un trou entre deux. */
    sealed class Element<out T> {
        /** L'élément d'origine, tel quel. */
        data class Ligne<T>(val ligne: T) : Element<T>()

        /** Le trou à afficher entre deux lignes. */
        data class Vide(val trou: Trou) : Element<Nothing>()
    }

    /** Un titre du site. [code] identifie un titre non reconnu. */
    data class TitreSite(
        val artiste: String,
        val titre: String,
        val debut: Long,
        val fin: Long?,
        val pochette: String?,
        val officiel: Boolean,
        val code: String? = null,
        val nonReconnu: Boolean = false,
    )

    /** La réponse du site pour un jour. [jours] donne les dates disponibles,
     *  [precedent] et [suivant] les jours voisins — null s'il n'y en a pas. */
    data class Reponse(
        val station: String,
        val jour: LocalDate,
        val titres: List<TitreSite>,
        val complet: Boolean,
        val jours: List<LocalDate>,
        val precedent: LocalDate?,
        val suivant: LocalDate?,
    )

    /**
     * A malformed date or instant becomes null instead of throwing.
     */
    private fun date(v: String?): LocalDate? =
        v?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    private fun instant(v: String?): Long? =
        v?.let { runCatching { Instant.parse(it).epochSecond }.getOrNull() }

    /** Lit la réponse du site ; null si sa forme est inconnue. */
    fun lire(texte: String): Reponse? {
        val racine = objet(analyser(texte)) ?: return null
        // Only version 1 of the response format is accepted.
        if (entier(racine, "api") != 1L) return null
        val station = texte(racine, "station") ?: return null
        val jour = date(texte(racine, "jour")) ?: return null
        // An entry that is not an object or has no parsable start is skipped. At most the 500 most
        // recent entries are kept.
        val titres = liste(racine["titres"]).orEmpty().mapNotNull { element ->
            val morceau = objet(element) ?: return@mapNotNull null
            val debut = instant(texte(morceau, "debut")) ?: return@mapNotNull null
            val code = CodesTitres.code(texte(morceau, "code"))
            val nonReconnu = booleen(morceau, "non_communique")
            val nom = Nettoyage.texte(texte(morceau, "titre"))
            // A title flagged as unrecognised or carrying a code, whose name is empty or a
            // placeholder sentence, gets an empty artist and title.
            val fantome = (nonReconnu || code != null) && (nom.isEmpty() ||
                nom == "Titre non communiqué par la station" || nom == "Titre non communiqué")
            // An empty name is kept only for such a placeholder. Otherwise the entry is skipped.
            if (nom.isEmpty() && !fantome) return@mapNotNull null
            TitreSite(
                artiste = if (fantome) "" else Nettoyage.texte(texte(morceau, "artiste")),
                titre = if (fantome) "" else nom,
                debut = debut,
                fin = instant(texte(morceau, "fin")),
                pochette = urlHttpsSure(texte(morceau, "pochette")),
                officiel = texte(morceau, "officiel") != null,
                code = code,
                nonReconnu = fantome,
            )
        }.sortedByDescending { it.debut }.take(500)
        return Reponse(
            station = station,
            jour = jour,
            titres = titres,
            // Sans champ « complet », le relevé est tenu pour complet.
            complet = booleen(racine, "complet") || racine["complet"] == null,
            jours = liste(racine["jours"]).orEmpty()
                .mapNotNull { date((it as? JsonPrimitive)?.content) },
            precedent = date(texte(racine, "precedent")),
            suivant = date(texte(racine, "suivant")),
        )
    }

    /** Les titres du site en lignes d'historique ; les officiels portent l'origine station. */
    fun lignesSite(titres: List<TitreSite>, libelleOfficiel: String?): List<LigneHistorique> =
        titres.map { titre ->
            if (titre.officiel) {
                // Only official titres carry the official label.
                LigneHistorique(
                    artiste = titre.artiste,
                    titre = titre.titre,
                    debut = titre.debut,
                    pochette = titre.pochette,
                    origine = OrigineTitre.STATION,
                    enCours = false,
                    libelleOfficiel = libelleOfficiel,
                    code = titre.code,
                    nonReconnu = titre.nonReconnu,
                )
            } else {
                LigneHistorique(
                    artiste = titre.artiste,
                    titre = titre.titre,
                    debut = titre.debut,
                    pochette = titre.pochette,
                    origine = OrigineTitre.SITE,
                    enCours = false,
                    code = titre.code,
                    nonReconnu = titre.nonReconnu,
                )
            }
        }

    /**
     * An unrecognised title is keyed by its code, or by its start when the code is missing. Two
     * uncoded gaps with different starts therefore never merge with each other or with a named
     * title.
     */
    private fun cle(ligne: LigneHistorique): String =
        if (ligne.nonReconnu) "code:${ligne.code ?: "?${ligne.debut}"}"
        else Normalisation.cleTitre(ligne.artiste, ligne.titre)

    /**
     * A lower rank wins in the merge.
     */
    private fun rang(origine: OrigineTitre): Int = when (origine) {
        OrigineTitre.STATION -> 0
        OrigineTitre.TELEPHONE -> 1
        OrigineTitre.SITE -> 2
    }

    /**
     * Fusionne les sources : l'origine la mieux classée l'emporte, et deux lignes
     * de même clé à au plus [ECART] secondes d'écart n'en font qu'une, les autres
     * sources restant notées. Les lignes sans début sont écartées.
     */
    fun fusionner(vararg sources: List<LigneHistorique>): List<LigneHistorique> {
        // Lines without a start are dropped here, so the `!!` in the search below cannot fail. The
        // sort is stable and puts STATION first, then TELEPHONE, then SITE, so the first line kept
        // for a title comes from the best-ranked origin.
        val lignes = sources.flatMap { it }.filter { it.debut != null }
            .sortedBy { rang(it.origine) }
        val sorties = ArrayList<LigneHistorique>()
        for (ligne in lignes) {
            val cle = cle(ligne)
            // Each line is compared with every line kept so far, not only the last one. With the
            // same key, starts of 12:00:00 and 12:03:00 (180 s) merge, but 12:03:01 stays
            // separate.
            val position = sorties.indexOfFirst {
                cle(it) == cle && abs(it.debut!! - ligne.debut!!) <= ECART
            }
            if (position < 0) {
                sorties += ligne
                continue
            }
            // The kept line keeps its own title, artist and start. A later line can only add the
            // in-progress flag, a cover when none is set yet, and its origin.
            val deja = sorties[position]
            // A station origin is shown under the official label when there is one, otherwise
            // under the origin's generic label.
            val origine = if (ligne.origine == OrigineTitre.STATION)
                ligne.libelleOfficiel ?: ligne.origine.libelle
            else ligne.origine.libelle
            sorties[position] = deja.copy(
                enCours = deja.enCours || ligne.enCours,
                pochette = deja.pochette ?: ligne.pochette,
                aussi = if (ligne.origine != deja.origine && origine !in deja.aussi)
                    deja.aussi + origine else deja.aussi,
            )
        }
        // Any in-progress line comes first, then the newest start.
        return sorties.sortedWith(compareByDescending<LigneHistorique> { it.enCours }
            .thenByDescending { it.debut })
    }

    /** Les lignes d'un jour : connues et site, filtrées sur le jour, puis fusionnées. */
    fun lignes(
        jour: LocalDate,
        connues: List<LigneHistorique>,
        site: List<LigneHistorique>,
    ): List<LigneHistorique> = fusionner(
        connues.filter { dans(jour, it.debut) },
        site.filter { dans(jour, it.debut) },
    )

    /** Les dates consultables : les jours des débuts locaux, celles du site,
     *  aujourd'hui et le jour affiché, sans date future, de la plus récente à la
     *  plus ancienne. */
    fun jours(
        debutsLocaux: List<Long>,
        site: List<LocalDate>,
        aujourdhui: LocalDate,
        affiche: LocalDate? = null,
    ): List<LocalDate> = (debutsLocaux.map { jourDe(it) } + site + listOfNotNull(aujourdhui, affiche))
        .filter { it <= aujourdhui }.distinct().sortedDescending()

    /** Le jour voisin dans la liste : le plus proche avant si [sens] est négatif,
     *  sinon le plus proche après ; null s'il n'y en a pas. */
    fun voisin(jours: List<LocalDate>, jour: LocalDate, sens: Int): LocalDate? =
        if (sens < 0) jours.filter { it < jour }.maxOrNull()
        else jours.filter { it > jour }.minOrNull()
}
