package fr.talraria.aceradios.coeur.grilles

import fr.talraria.aceradios.coeur.HeureParis
import fr.talraria.aceradios.coeur.HistoriqueOfficiel
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale

/**
 * Réglage des grilles : règle et nature de chaque station (table
 * grilles.json), extraction et nettoyage des grilles de programmes.
 */
object GrillesProgrammes {

    const val COMPLET_S = 12 * 3600L
    const val TAILLE_MAX = 2_097_152
    const val ACTUALISER_MIN = 600L
    const val PAUSE_ECHEC = 6L * 3600L
    const val JOUR = 86_400L
    const val SANS_FIN = 3_600L
    const val EMISSIONS_MAX = 80

    /**
     * A missing resource falls back to TableGrilles.VIDE instead of failing.
     */
    val TABLE: TableGrilles by lazy {
        val txt = GrillesProgrammes::class.java.getResourceAsStream("grilles.json")
            ?.use { it.readBytes().decodeToString() }
        txt?.let { TableGrilles.lire(it) } ?: TableGrilles.VIDE
    }

    fun regleDe(st: HistoriqueOfficiel.StationRef): RegleGrille? = TABLE.regleDe(st)
    fun nature(st: HistoriqueOfficiel.StationRef): String? = TABLE.nature(st)

    /** Résout {date_paris} sur la date parisienne du jour. */
    fun adresse(url: String, maintenant: Long): String =
        url.replace("{date_paris}", local(maintenant).toLocalDate().toString())

    /**
     * Nettoyage commun : tri et dédoublonnage par début, titre requis,
     * fin reconstruite (début suivant, sinon SANS_FIN), durée bornée à
     * un jour, animateur distinct de la station, images filtrées par
     * hôte, liens https seulement.
     */
    fun normaliser(
        brut: List<BrutGrille>,
        hotesImages: List<String>,
        sansLien: Boolean,
        libelle: String,
    ): List<Emission> {
        val parDebut = LinkedHashMap<Long, BrutGrille>()
        // Entries without a start are dropped; for a repeated start only the first one counts.
        for (b in brut) b.debut?.let { parDebut.putIfAbsent(it, b) }
        val debuts = parDebut.keys.sorted()
        val out = mutableListOf<Emission>()
        for ((i, d) in debuts.withIndex()) {
            val b = parDebut.getValue(d)
            val titre = HistoriqueOfficiel.texte(b.titre)
            if (titre.isEmpty()) continue
            // The end falls back to the next start, then to SANS_FIN. For starts at 06:00 and
            // 07:00 with no end, the first ends at 07:00 and the last at 08:00.
            val fin = b.fin ?: debuts.getOrNull(i + 1) ?: (d + SANS_FIN)
            // Drops zero or negative durations and anything longer than one day.
            if (fin - d !in 1..JOUR) continue
            val an = HistoriqueOfficiel.texte(b.animateur).takeIf {
                it.isNotEmpty() && plier(it) != plier(libelle)
            }
            val im = https(b.image)?.takeIf {
                // An empty host list accepts any https image.
                hotesImages.isEmpty() || hote(it) in hotesImages
            }
            val ln = if (sansLien) null else https(b.lien)
            out.add(Emission(d, fin, titre, an, im, ln))
        }
        return out
    }

    /** Le point d'entrée commun : restituer le brut, puis nettoyer. */
    fun extraire(
        extraction: String,
        corps: String,
        maintenant: Long,
        hotesImages: List<String> = emptyList(),
        sansLien: Boolean = false,
        libelle: String = "",
    ): List<Emission>? {
        // Any exception while extracting yields null, the same result as an empty cleaned list.
        val brut = runCatching {
            ExtractionsGrilles.extraire(extraction, corps, maintenant)
        }.getOrNull() ?: return null
        return normaliser(brut, hotesImages, sansLien, libelle).takeIf { it.isNotEmpty() }
    }

    // ---------- interne ----------

    /** Date/heure Paris d'un instant, en champs naïfs. */
    internal fun local(instant: Long): LocalDateTime =
        LocalDateTime.ofEpochSecond(instant + HeureParis.decalage(instant), 0, ZoneOffset.UTC)

    /** Instant Unix d'une date+heure Paris (le décalage est estimé une
     *  heure avant l'heure naïve). */
    internal fun instantParis(jour: LocalDate, hh: Int, mm: Int): Long {
        val brut = jour.atTime(hh, mm).toEpochSecond(ZoneOffset.UTC)
        // The offset is read at brut - 3600, not at brut, so near a clock change this decides
        // which offset applies.
        return brut - HeureParis.decalage(brut - 3600)
    }

    internal fun iso(epoch: Long): String = HistoriqueOfficiel.iso(epoch)
    internal fun epoch(iso: String): Long? =
        HistoriqueOfficiel.epoch(iso)
            ?: runCatching { Instant.parse(iso).epochSecond }.getOrNull()

    /**
     * Only https URLs of at most 512 characters with no whitespace are kept.
     */
    internal fun https(v: String?): String? =
        v?.takeIf { it.startsWith("https://") && it.length <= 512 && it.none(Char::isWhitespace) }

    private fun hote(url: String): String = url.split("/").let {
        if (it.size > 2) it[2] else ""
    }

    /**
     * The case fold lets a host that matches the station name in any case be dropped.
     */
    private fun plier(s: String): String = s.uppercase(Locale.ROOT).lowercase(Locale.ROOT)
}
