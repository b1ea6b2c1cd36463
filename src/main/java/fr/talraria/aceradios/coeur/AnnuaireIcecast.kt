package fr.talraria.aceradios.coeur

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Annuaire Icecast complet, miroir de dir.xiph.org servi par l'API du site :
 * lecture et validation des fiches, puis intégration au catalogue.
 */
object AnnuaireIcecast {

    /** Chemin de l'annuaire sur l'API du site. */
    const val CHEMIN: String = "/api/v1/annuaire-icecast.php"

    /** Clé et libellé du groupe injecté dans le catalogue. */
    const val GROUPE: String = "icecast-complet"
    const val LIBELLE: String = "Annuaire Icecast complet"
    const val ENTREE: String = "Toutes les stations Icecast (sans filtre)"

    /** Intervalle de relecture : un jour, en secondes. */
    const val RELIRE_S: Long = 24 * 3600L

    /** Page de l'annuaire Icecast, jointe aux propositions de station. */
    const val PAGE_XIPH: String = "https://dir.xiph.org/"

    /**
     * Forme d'un identifiant de fiche : « xiph-<16 hex> ». Tout autre id
     * disqualifie la fiche.
     */
    private val ID = Regex("^xiph-[0-9a-f]{16}$")

    /** Identifiant d'une station du catalogue (champ cid). */
    private val ID_CATALOGUE = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** Version de l'annuaire : 12 chiffres hexadécimaux. */
    private val VERSION = Regex("^[0-9a-f]{12}$")
    private val PAYS = Regex("^[A-Z]{2}$")

    private val CODECS = setOf("MP3", "AAC", "Ogg", "Opus", "FLAC", "NSV", "WebM")

    /**
     * Caractères refusés dans une URL de flux : blancs, guillemets, chevrons,
     * « ^ », « \ », accents graves et accolades.
     */
    private val INTERDITS = Regex("[\\s\"'<>\\\\^`{|}]")

    /** Vrai si [id] a la forme d'un identifiant de l'annuaire (voir [ID]). */
    fun estIdentifiant(id: String): Boolean = ID.matches(id)

    /**
     * Durcissement du flux avant tout accès réseau : http(s) sans
     * identifiants dans l'URL (« https://leurre@cible:443/… » cible l'hôte
     * après l'arobase), hôte nommé, sans caractère piégé. L'URL acceptée est
     * rendue telle quelle.
     */
    fun fluxSur(u: String?): String? {
        val url = u?.trim().orEmpty()
        // Checked on the trimmed text, so only inner blanks reject the URL. The 512-character cap,
        // control characters and forbidden characters all reject it before the scheme is even
        // read.
        if (url.length > 512 || url.any(Char::isISOControl) || INTERDITS.containsMatchIn(url)) return null
        val reste = when {
            url.startsWith("https://") -> url.substring("https://".length)
            url.startsWith("http://") -> url.substring("http://".length)
            else -> return null
        }
        val hote = reste.substringBefore('/').substringBefore('?').substringBefore('#')
        if (hote.isEmpty() || '@' in hote || hote.startsWith(':')) return null
        // The trimmed URL is returned, not the raw input.
        return url
    }

    /** Description publiée de l'annuaire ; null si la version ou l'adresse ne sont pas conformes. */
    fun description(texte: String): DescriptionAnnuaire? {
        val racine = objet(analyser(texte)) ?: return null
        val version = racine.texte("version")?.takeIf { VERSION.matches(it) } ?: return null
        // The address must equal "<CHEMIN>?v=<version>" exactly, which ties it to the version read
        // above. Missing counts fall back to 0.
        val adresse = racine.texte("adresse")?.takeIf { it == "$CHEMIN?v=$version" } ?: return null
        return DescriptionAnnuaire(
            version, racine.texte("genere_le"),
            (racine.entier("stations") ?: 0L).toInt(),
            racine.entier("taille") ?: 0L,
            racine.entier("taille_json") ?: 0L,
            adresse,
        )
    }

    /** Entrée de la liste, au format servi par l'API. */
    @Serializable
    private class StationBrute(
        val id: String? = null, val nom: String? = null, val flux: String? = null,
        val genre: String? = null, val debit: Long? = null, val codec: String? = null,
        val pays: String? = null, val cid: String? = null,
        val muette: Int = 0, val adulte: Int = 0, val retenue_le: Long? = null,
    )

    /** Enveloppe du fichier, au format servi par l'API. */
    @Serializable
    private class FichierBrut(
        val format: Int = 0, val genere_le: String? = null, val source: String? = null,
        val stations: List<StationBrute> = emptyList(),
    )

    /**
     * Entrée acceptée ou écartée ? Un identifiant à la forme contrôlée et un
     * flux http(s) non piégé sont requis ; le reste ne sert qu'à guider.
     */
    private fun valider(s: StationBrute): StationIcecast? {
        /**
         * The trimmed id is the one kept, so " xiph-…" with spaces still matches.
         */
        val id = s.id?.trim().takeIf { it != null && ID.matches(it) } ?: return null
        val flux = fluxSur(s.flux) ?: return null
        /**
         * Trimming after take(80) also removes spaces left at the cut. A name that is empty after
         * cleaning rejects the whole entry.
         */
        val nom = Nettoyage.texte(s.nom).take(80).trim()
            .takeIf { it.isNotEmpty() } ?: return null
        return StationIcecast(
            id = id, nom = nom, flux = flux,
            genre = Nettoyage.texte(s.genre).take(80).trim().ifEmpty { null },
            debit = s.debit?.takeIf { it in 1L..10000L }?.toInt(),
            codec = s.codec?.takeIf { it in CODECS },
            pays = s.pays?.takeIf { it.matches(PAYS) },
            cid = s.cid?.takeIf { it.matches(ID_CATALOGUE) },
            muette = s.muette != 0, adulte = s.adulte != 0,
            retenueLe = s.retenue_le?.takeIf { it > 0 },
        )
    }

    /** Entrée lue champ à champ depuis un objet JSON, éventuellement absent. */
    private fun brute(o: JsonObject?): StationBrute = StationBrute(
        id = o.texte("id"), nom = o.texte("nom"), flux = o.texte("flux"),
        genre = o.texte("genre"), debit = o.entier("debit"),
        codec = o.texte("codec"), pays = o.texte("pays"), cid = o.texte("cid"),
        muette = if (o.booleen("muette")) 1 else 0,
        adulte = if (o.booleen("adulte")) 1 else 0,
        retenue_le = o.entier("retenue_le"),
    )

    /** Lit un annuaire au format 1 ; null si le texte n'en est pas un. */
    fun lire(texte: String): Annuaire? {
        // Any type mismatch in a single entry makes strict decoding throw. The text then goes to
        // the field-by-field path below.
        val brut = runCatching { getJson().decodeFromString(FichierBrut.serializer(), texte) }.getOrNull()
        if (brut != null) {
            // Seul le format 1 est reconnu.
            if (brut.format != 1) return null
            // distinctBy keeps the first entry for each id, so later duplicates are dropped.
            return Annuaire(
                brut.genere_le, brut.source,
                brut.stations.mapNotNull(::valider).distinctBy { it.id },
            )
        }
        // Lecture champ à champ : si un champ change de type, l'annuaire entier
        // ne disparaît pas pour une seule fiche.
        val racine = objet(analyser(texte)) ?: return null
        // The format must be exactly 1. A missing or non-numeric format rejects the file.
        if (racine.entier("format") != 1L) return null
        // If "stations" is missing or is not a list, there is no directory. A non-object element
        // becomes an empty entry, which valider then rejects.
        val stations = liste(racine["stations"]) ?: return null
        return Annuaire(
            racine.texte("genere_le"), racine.texte("source"),
            stations.mapNotNull { valider(brute(objet(it))) }.distinctBy { it.id },
        )
    }

    /** Sérialise les fiches au format 1, relisible par [lire]. */
    fun fichesVersJson(l: List<StationIcecast>): String = buildJsonObject {
        // Optional fields are written only when set, and the flags only when true. When read back,
        // the missing fields fall back to null or 0, so the round trip through lire is faithful.
        put("format", 1)
        put("stations", buildJsonArray {
            l.forEach { s ->
                add(buildJsonObject {
                    put("id", s.id)
                    put("nom", s.nom)
                    put("flux", s.flux)
                    s.genre?.let { put("genre", it) }
                    s.debit?.let { put("debit", it) }
                    s.codec?.let { put("codec", it) }
                    s.pays?.let { put("pays", it) }
                    s.cid?.let { put("cid", it) }
                    if (s.muette) put("muette", 1)
                    if (s.adulte) put("adulte", 1)
                    s.retenueLe?.let { put("retenue_le", it) }
                })
            }
        })
    }.toString()

    /** Fiches lues par [lire] ; liste vide si le texte est illisible. */
    fun lireFiches(texte: String): List<StationIcecast> = lire(texte)?.stations ?: emptyList()

    /** Nom du pays en français, ou null si le code ne se laisse pas nommer. */
    fun nomPays(code: String?): String? {
        if (code == null) return null
        val nom = runCatching { Locale("", code).getDisplayCountry(Locale.FRENCH) }.getOrNull()
        // When no name is found, the code comes back unchanged; that case counts as unknown.
        return nom?.takeIf { it.isNotBlank() && it != code }
    }

    /** Drapeau d'emoji du code pays (indicateurs régionaux) ; chaîne vide si illisible. */
    fun drapeau(code: String?): String {
        if (code == null || code.length != 2 || code.any { it !in 'A'..'Z' }) return ""
        // 0x1F1E6 is the regional indicator for 'A', so "FR" gives U+1F1EB U+1F1F7.
        return code.map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }.joinToString("")
    }

    /** « 🇫🇷 France » — drapeau et nom si connu, le seul code sinon. */
    fun libellePays(code: String): String = "${drapeau(code)} ${nomPays(code) ?: code}".trim()

    /** Codec et débit sur une ligne : « MP3 · 128 kbit/s », « MP3 » ou « 128 kbit/s ». */
    fun technique(s: StationIcecast): String =
        listOfNotNull(s.codec, s.debit?.let { "$it kbit/s" }).joinToString(" · ")

    /** Ce qu'on sait sur le flux, sur une ligne : genre · pays · technique. */
    fun descriptif(s: StationIcecast): String =
        listOfNotNull(s.genre, nomPays(s.pays), technique(s).ifEmpty { null }).joinToString(" · ")

    /** Station du groupe injecté, construite à partir d'une fiche. */
    fun versStation(s: StationIcecast): Station = Station(
        id = s.id, nom = s.nom, groupe = GROUPE, type = "webradio",
        resume = descriptif(s), muette = s.muette,
        lecture = s.flux,
    )

    /** Ajoute le groupe et les stations absentes : une fiche déjà connue par son id ou son cid est ignorée. */
    fun completer(c: Catalogue, fiches: List<StationIcecast>): Catalogue {
        if (fiches.isEmpty()) return c
        // A single set of catalogue ids is tested against both a fiche's id and its cid.
        val connues = c.stations.mapTo(HashSet()) { it.id }
        val ajouts = fiches
            .filter { it.id !in connues && (it.cid == null || it.cid !in connues) }
            .map(::versStation)
        // When nothing is added, the same catalogue is returned and the group is not created.
        if (ajouts.isEmpty()) return c
        val groupes = LinkedHashMap(c.groupes)
        // An existing label is kept. A new key goes to the end of the insertion order.
        groupes.putIfAbsent(GROUPE, LIBELLE)
        return c.copy(groupes = groupes, stations = c.stations + ajouts)
    }

    /**
     * La station du catalogue que la fiche reflète : celle de même identifiant
     * hors du groupe injecté, sinon celle désignée par le cid ; null sinon.
     */
    fun duCatalogue(s: StationIcecast, c: Catalogue?): Station? {
        // A station with the same id inside the injected group is the one versStation built from
        // this fiche, so it is skipped.
        c?.station(s.id)?.takeIf { it.groupe != GROUPE }?.let { return it }
        return s.cid?.let { c?.station(it) }
    }

    /**
     * Adresse du formulaire de contribution assistée : l'utilisateur propose
     * le flux d'une station absente de la base.
     */
    fun lienProposer(base: String, s: StationIcecast): String =
        base + "/proposer.php?nom=" + ApiSite.encoder(s.nom) +
            "&flux=" + ApiSite.encoder(s.flux) + "&page=" + ApiSite.encoder(PAGE_XIPH)

    /**
     * Purge douce : une fiche suivie est toujours gardée ; les autres ne le
     * sont que si elles ont été retenues après `maintenant - graceS`.
     */
    fun elaguer(
        fiches: List<StationIcecast>,
        suivies: Set<String>,
        maintenant: Long,
        graceS: Long = 600L,
    ): List<StationIcecast> = fiches.filter { fiche ->
        fiche.id in suivies || (fiche.retenueLe ?: 0L) > maintenant - graceS
    }

    /**
     * Horodate la fiche retenue et la place en fin de liste, en remplaçant
     * une éventuelle fiche de même identifiant.
     */
    fun retenir(
        fiches: List<StationIcecast>,
        s: StationIcecast,
        maintenant: Long,
    ): List<StationIcecast> =
        fiches.filterNot { it.id == s.id } + s.copy(retenueLe = maintenant)

    /** Flux des fiches en clair. */
    fun fluxEnClair(fiches: List<StationIcecast>): Set<String> =
        fiches.filter { it.enClair }.mapTo(HashSet()) { it.flux }
}
