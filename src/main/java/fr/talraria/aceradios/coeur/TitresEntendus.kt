package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * « Morceaux écoutés » : le fil des passages réduit aux titres distincts
 * (comparaison via la clé commune de [Normalisation.cleAime]), pour une liste
 * consultable. Ici on ne fait que réduire, filtrer et trier.
 */
object TitresEntendus {

    /** Un passage sur les ondes. [station] est l'identifiant (pas le nom d'affichage). */
    data class Passage(val artiste: String, val titre: String, val station: String, val debut: Long, val pochette: String? = null)

    /** Un morceau distinct, avec son dernier passage connu et le nombre de passages. */
    data class Titre(
        val cle: String,
        val artiste: String,
        val titre: String,
        val passages: Int,
        val dernier: Long,
        /** Toutes les stations où le morceau a été entendu, les plus entendues d'abord. */
        val stations: List<String>,
        val pochette: String?,
    ) {
        /** La station où le morceau a été le plus entendu (la première de [stations]). */
        val station: String
            get() = stations.first()
    }

    /** Une station du fil : son identifiant, le nombre de titres distincts entendus, et si elle est favorite. */
    data class Station(val id: String, val titres: Int, val favori: Boolean)

    /** Nombre de stations nommées dans le détail ; au-delà, le compte suffit. */
    const val STATIONS_DETAIL = 2

    enum class Tri(val libelle: String) {
        RECENT("Récent"),
        ARTISTE("Artiste"),
        TITRE("Titre"),
        PASSAGES("Passages"),
        ;

        companion object {
            /** Retombe sur [RECENT] sur un nom inconnu. */
            fun depuis(nom: String?): Tri = entries.find { it.name == nom } ?: RECENT
        }
    }

    /**
     * Filtres-onglets de la liste : « tout », ou restreint aux morceaux aimés.
     */
    enum class Filtre(val libelle: String) {
        AIMES("Aimés");

        companion object {
            /**
             * Unlike Tri.depuis, an unknown name gives null, which garde treats as "tout".
             */
            fun depuis(nom: String?): Filtre? = entries.find { it.name == nom }
        }
    }

    /**
     * Réduit le fil en titres distincts, du plus récent au plus ancien. Chaque
     * titre garde l'artiste et le titre du passage le plus récent, la pochette
     * du plus récent qui en a une, ses stations de la plus entendue à la moins
     * entendue, et le compte de passages. [station], si présent, limite aux
     * passages d'une seule station. Les passages sans titre sont écartés.
     */
    fun regrouper(l: List<Passage>, station: String? = null): List<Titre> {
        // Accumulateur par morceau : le passage le plus récent, le compte, les passages par station.
        class Acc(var p: Passage, var n: Int, val parStation: LinkedHashMap<String, IntArray>, var pochette: String?)

        val map = HashMap<String, Acc>()
        // Walking passages newest first makes the first one seen per key the most recent, so the
        // Acc created there supplies artiste, titre and dernier, and the first non-null pochette
        // met is the newest.
        for (p in l.sortedByDescending { it.debut }) {
            if (p.titre.isBlank()) continue
            if (station != null && p.station != station) continue
            val cle = Normalisation.cleAime(p.artiste, p.titre)
            val acc = map.getOrPut(cle) { Acc(p, 0, LinkedHashMap(), p.pochette) }
            acc.n++
            acc.parStation.getOrPut(p.station) { IntArray(1) }[0]++
            if (acc.pochette == null) acc.pochette = p.pochette
        }
        // HashMap order is unspecified, so the final sort by dernier is what orders the result;
        // titles with equal dernier have no fixed order.
        return map.map { (cle, acc) ->
            val stations = acc.parStation.entries.sortedByDescending { it.value[0] }.map { it.key }
            Titre(cle, acc.p.artiste, acc.p.titre, acc.n, acc.p.debut, stations, acc.pochette)
        }.sortedByDescending { it.dernier }
    }

    /**
     * Les stations du fil avec leur nombre de titres distincts : favorites
     * d'abord, puis les plus fournies, puis par nom d'affichage ([nom]).
     */
    fun stations(l: List<Passage>, favoris: Set<String>, nom: (String) -> String): List<Station> {
        val map = HashMap<String, HashSet<String>>()
        for (p in l) {
            if (p.titre.isBlank()) continue
            // A set of keys per station, so repeated plays of one title count once.
            map.getOrPut(p.station) { HashSet() }.add(Normalisation.cleAime(p.artiste, p.titre))
        }
        return map.map { (id, cles) -> Station(id, cles.size, id in favoris) }
            .sortedWith(
                compareByDescending<Station> { it.favori }
                    .thenByDescending { it.titres }
                    .thenBy { Recherche.normaliser(nom(it.id)) }
            )
    }

    /**
     * Recherche dans les stations, sur le nom d'affichage et l'identifiant.
     * Mots multiples = ET ; sans mot, la liste est rendue telle quelle.
     */
    fun chercherStations(l: List<Station>, q: String, nom: (String) -> String): List<Station> {
        val mots = Recherche.mots(q)
        if (mots.isEmpty()) return l
        return l.filter { s ->
            val blob = Recherche.normaliser("${nom(s.id)} ${s.id}")
            mots.all { Recherche.contient(blob, it) }
        }
    }

    /**
     * Recherche + tri, sur une liste déjà regroupée. Mots multiples = ET
     * (même moteur que [chercherStations]).
     */
    fun appliquer(l: List<Titre>, q: String, tri: Tri): List<Titre> {
        val mots = Recherche.mots(q)
        val filtres = if (mots.isEmpty()) l else l.filter { t ->
            val blob = Recherche.normaliser("${t.artiste} ${t.titre}")
            mots.all { Recherche.contient(blob, it) }
        }
        return when (tri) {
            Tri.RECENT -> filtres.sortedByDescending { it.dernier }
            // Artist then title, so titles by the same artist are ordered by title.
            Tri.ARTISTE -> filtres.trierParCle { Recherche.normaliser("${it.artiste} ${it.titre}") }
            Tri.TITRE -> filtres.trierParCle { Recherche.normaliser("${it.titre} ${it.artiste}") }
            Tri.PASSAGES -> filtres.sortedWith(compareByDescending<Titre> { it.passages }.thenByDescending { it.dernier })
        }
    }

    /**
     * L'aimé est-il visible dans [f] ? `null` = tout (l'aimé ou pas) ;
     * [Filtre.AIMES] ne garde que les aimés.
     */
    fun garde(f: Filtre?, aime: Boolean): Boolean = when (f) {
        null -> true
        // As an expression over the enum, this when must cover every entry, so a new Filtre needs
        // a branch here.
        Filtre.AIMES -> aime
    }

    /**
     * Le compte de morceaux gardés par chaque filtre, en une passe.
     */
    fun compter(l: List<Titre>, aime: (Titre) -> Boolean): Map<Filtre, Int> {
        // Counts are indexed by ordinal. The null filter ("tout") is not an entry, so it has no
        // key in the result; its count is l.size.
        val n = IntArray(Filtre.entries.size)
        for (t in l) {
            val estAime = aime(t)
            for (f in Filtre.entries) if (garde(f, estAime)) n[f.ordinal]++
        }
        return Filtre.entries.associateWith { n[it.ordinal] }
    }

    /**
     * Le repère temporel d'une ligne : l'heure (22:05) si le passage est du même
     * jour que [maintenant] en heure locale, sinon « hier 22:05 » ou la date
     * abrégée suivie de l'heure. [zone] : fuseau du calcul.
     */
    fun quand(debut: Long, maintenant: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val heure = Instant.ofEpochSecond(debut).atZone(zone)
        // This counts calendar days in the zone, not 24-hour spans: 23:50 yesterday seen at 00:10
        // today gives 1, hence « hier ». A debut later than maintenant gives a negative count and
        // falls to the date form.
        val jours = ChronoUnit.DAYS.between(heure.toLocalDate(), Instant.ofEpochSecond(maintenant).atZone(zone).toLocalDate())
        return when (jours) {
            0L -> heure.format(HEURE)
            1L -> "hier ${heure.format(HEURE)}"
            else -> "${heure.format(JOUR)} ${heure.format(HEURE)}"
        }
    }

    /**
     * Le sous-texte d'une ligne : nombre de passages (s'il y en a plus d'un),
     * dernier passage, puis stations. Les stations passent par [nom]
     * (identifiant → nom d'affichage) ; au-delà de [STATIONS_DETAIL] le compte suffit.
     */
    fun detail(t: Titre, maintenant: Long, nom: (String) -> String, zone: ZoneId = ZoneId.systemDefault()): String {
        val noms = t.stations.take(STATIONS_DETAIL).joinToString(", ", transform = nom)
        // With 4 stations this is 2, giving "A, B +2". With 2 or fewer it is zero or negative and
        // no suffix is added.
        val reste = t.stations.size - STATIONS_DETAIL
        val stations = noms + (if (reste > 0) " +$reste" else "")
        // listOfNotNull drops the count when there is a single passage, for example "×3 · dernière
        // fois hier 22:05 · A, B +1" versus "dernière fois 22:05 · A".
        val parties = listOfNotNull(
            if (t.passages > 1) "×${t.passages}" else null,
            "dernière fois ${quand(t.dernier, maintenant, zone)}",
            stations,
        )
        return parties.joinToString(" · ")
    }

    private val HEURE = DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE)
    /**
     * d has no leading zero, and Locale.FRANCE gives French month abbreviations.
     */
    private val JOUR = DateTimeFormatter.ofPattern("d MMM", Locale.FRANCE)
}
