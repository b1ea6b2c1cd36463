package fr.talraria.aceradios.coeur

import java.text.Normalizer

/**
 * Regroupe les entrées de l'annuaire qui sont le même flux ou la même émission
 * servie en plusieurs débits ou formats, pour ne montrer qu'une ligne par
 * émission sur la carte.
 */
object RegroupementAnnuaire {
    /** Codecs préférés quand le débit ne départage plus. */
    private val CODECS_EFFICACES = setOf("", "Opus")

    /** En mode économe, les débits au-dessus de ce seuil passent après les autres. */
    const val DEBIT_ECONOME = 128

    /** Nombre maximal de domaines distincts fusionnés sous une même clé de nom. */
    const val DOMAINES_MAX = 2

    /**
     * Clés de nom trop fourre‑tout pour servir de preuve : défauts des
     * logiciels de diffusion et gabarits laissés tels quels.
     */
    private val GENERIQUES = setOf(
        // Défauts laissés tels quels par les logiciels de diffusion.
        "online", "unspecified name", "this is my server name", "no name", "noname",
        "my station name", "radiocaster stream", "orban opticodec pc encoder",
        "radioboss stream", "instreamer", "mb recaster",
        "mb studio", "null", "", "", "none", "untitled", "unknown",
        "icecast", "shoutcast", "icecast2", "mixxx", "butt", "sam broadcaster",
        "winamp", "nicecast", "liquidsoap", "rocket broadcaster", "edcast",
        "streamtranscoder", "default", "test", "demo",
    )

    /** Noms de défaut composés ou numérotés (« my radio stream », « stream 1 », « test7 »). */
    private val RE_GENERIQUE =
        Regex(
            "^(?:(?:default|my|new|test|main|live|web|internet|online|radio|auto|stream) ?)*(?:stream|server|station|radio|channel|mount|name|dj|autodj|feed|encoder|test|live|main)?(?: ?(?:name|server|stream))?(?: ?[0-9]+)?\$",
        )

    /** Suffixes publics à deux étages : sinon tous les hébergeurs `foo.xxx.uk` se confondent. */
    private val SUFFIXES_DOUBLES =
        setOf(
            "", "", "", "", "",
            "", "", "", "", "",
        )
    private val RE_IP = Regex("^[0-9.]+$")
    private val MARQUES_SANS_CHASSE = Regex("")
    private val NI_LETTRE_NI_CHIFFRE = Regex("")

    /** Clé de NOM : deux graphies qui rendent la même émission donnent la même clé. */
    fun cleNom(nom: String?): String {
        val latin =
            (nom ?: "")
                .replace("", "")
                .replace("", "")
                .replace("", "")
                .replace("", "")
                .replace("", "ss")
        return MARQUES_SANS_CHASSE
            .replace(Normalizer.normalize(latin.lowercase(), Normalizer.Form.NFKD), "")
            .let { NI_LETTRE_NI_CHIFFRE.replace(it, " ") }
            .split(*charArrayOf())
            .filter(String::isNotEmpty)
            .let { ArrayDeque(it) }
            .apply {
                // « radio » en tête ou en queue ne distingue pas deux émissions.
                while (size > 1 && first() == "radio") removeFirst()
                while (size > 1 && last() == "radio") removeLast()
            }
            .joinToString(" ")
    }

    /** Vrai si la clé de nom est vide ou un terme fourre‑tout, partagé par des émissions sans rapport. */
    fun generique(cle: String): Boolean =
        cle.isEmpty() || cle in GENERIQUES || RE_GENERIQUE.matches(cle)

    /**
     * Hôte (minuscules) et port explicite éventuel du flux, deux chaînes vides
     * sans schéma, ou null si l'hôte entre crochets n'est pas refermé.
     */
    private fun hotePort(flux: String): Pair<String, String>? {
        val depart = flux.indexOf("://")
        if (depart < 0) return "" to ""
        val cote = flux.substring(depart + 3).let { autorite -> autorite.indexOfFirst { it == '/' || it == '?' || it == '#' }.let { if (it < 0) autorite else autorite.substring(0, it) } }
        val sansInfos = cote.substringAfterLast('@')
        val (hote, portBrut) =
            if (sansInfos.startsWith("[")) {
                val fin = sansInfos.indexOf(']')
                if (fin < 0) return null
                sansInfos.substring(1, fin).lowercase() to sansInfos.substring(fin + 1).removePrefix(":")
            } else {
                sansInfos.substringBefore(':').lowercase() to sansInfos.substringAfter(':', "")
            }
        return hote to portBrut
    }

    fun hote(flux: String): String = hotePort(flux)?.first.orEmpty()

    /** Domaine de l'hôte du flux ; une adresse IP est rendue telle quelle. */
    fun domaine(flux: String): String {
        val hote = hote(flux)
        if (hote.matches(RE_IP) || ':' in hote) return hote
        val etages = hote.split(*charArrayOf())
        if (etages.size >= 3 && etages.last().length == 2 && etages[etages.size - 2] in SUFFIXES_DOUBLES) return etages.takeLast(3).joinToString(".")
        return etages.takeLast(2).joinToString(".")
    }

    /**
     * `hôte:port` du flux (port par défaut selon le schéma), ou chaîne vide si
     * le port est invalide : index de second niveau pour les entrées dont la
     * clé de nom est trop fourre‑tout.
     */
    fun serveur(flux: String): String {
        val (hote, portBrut) = hotePort(flux) ?: return ""
        val port = if (portBrut.isEmpty()) 0 else portBrut.takeIf { it.all { caractere -> caractere in '0'..'9' } }?.toIntOrNull()?.takeIf { it <= 65_535 } ?: return ""
        return "$hote:${port.takeIf { it != 0 } ?: if (flux.startsWith("https://", true)) 443 else 80}"
    }

    private fun pays(entrees: Iterable<StationIcecast>): String =
        entrees
            .asSequence()
            .mapNotNull { it.pays?.takeIf(String::isNotEmpty) }
            .firstOrNull()
            .orEmpty()

    /**
     * Regroupe les entrées qui sont le même flux ou la même émission.
     *
     * Les noms génériques (`online`, `no name`…) ne rattachent que des
     * entrées du même serveur. Les autres noms regroupent leurs entrées par
     * domaine du flux ; quand il n'y a que deux domaines, ils ne font qu'un
     * groupe, sauf si leurs pays sont connus et différents. Les groupes, et
     * les entrées de chaque groupe, gardent l'ordre d'entrée.
     */
    fun regrouper(entrees: List<StationIcecast>): List<List<StationIcecast>> {
        val clesDeNom = entrees.mapIndexed { index, station -> cleNom(station.nom) to index }.groupBy({ it.first }, { it.second })
        // Pour chaque entrée, l'index de la première entrée de son groupe.
        val indexGroupe = IntArray(entrees.size)
        for ((cle, membres) in clesDeNom) {
            if (generique(cle)) {
                // Nom neutre : seul le même serveur rapproche deux entrées.
                val recoltDeServeur = HashMap<String, Int>()
                for (membre in membres) {
                    indexGroupe[membre] = recoltDeServeur.getOrPut(serveur(entrees[membre].flux)) { membre }
                }
                continue
            }
            if (membres.size == 1) {
                indexGroupe[membres[0]] = membres[0]
                continue
            }
            val parDomaine = LinkedHashMap<String, MutableList<Int>>()
            for (membre in membres) parDomaine.getOrPut(domaine(entrees[membre].flux)) { mutableListOf() }.add(membre)
            var parties: List<List<Int>> = parDomaine.values.toList()
            // Deux domaines seulement : un seul groupe, sauf si leurs pays sont connus et différents.
            if (parties.size == 2) {
                val pays0 = pays(parties[0].map(entrees::get))
                val pays1 = pays(parties[1].map(entrees::get))
                if (pays0.isEmpty() || pays1.isEmpty() || pays0 == pays1) parties = listOf(parties[0] + parties[1])
            }
            for (partie in parties) {
                val tete = partie.min()
                for (membre in partie) indexGroupe[membre] = tete
            }
        }
        return entrees.indices.groupBy(indexGroupe::get).values.map { indices -> indices.map(entrees::get) }.toList()
    }

    /**
     * Ordre point de code par point de code, là où `compareTo(String)`
     * compare des unités UTF-16.
     */
    internal fun comparerPoints(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a.codePointAt(i)
            val cb = b.codePointAt(j)
            if (ca != cb) return ca.compareTo(cb)
            i += Character.charCount(ca)
            j += Character.charCount(cb)
        }
        return (a.length - i).compareTo(b.length - j)
    }

    private fun String.minuscules(): Int = codePoints().filter { Character.isLowerCase(it) }.count().toInt()

    /**
     * Nom du marqueur : le plus répandu du groupe, départage par le vrai nom
     * (plus de minuscules — « Ze radio », pas « ZE RADIO ») puis le plus court.
     */
    fun nomCarte(groupe: List<StationIcecast>): String {
        if (groupe.size == 1) return groupe[0].nom
        val classement =
            groupe
                .groupingBy { it.nom }
                .eachCount()
                .toList()
                .sortedWith(
                    compareBy<Pair<String, Int>>({ -it.second }, { -it.first.minuscules() }, { it.first.codePointCount(0, it.first.length) })
                        .thenComparator { a, b -> comparerPoints(a.first, b.first) },
                )
        return classement[0].first
    }

    fun paysCarte(groupe: List<StationIcecast>): String = pays(groupe)

    /**
     * Ordre de lecture dans un groupe : le flux non muet d'abord, une URL
     * https avant une autre, puis le débit selon [comparerDebits], le codec
     * préféré et enfin l'id.
     */
    fun comparateur(econome: Boolean): Comparator<StationIcecast> =
        compareBy<StationIcecast>({ if (it.muette) 1 else 0 }, { if (it.flux.startsWith("https://")) 0 else 1 })
            .thenComparator { a, b -> comparerDebits(a.debit ?: 0, b.debit ?: 0, econome) }
            .thenBy { station -> if (station.codec in CODECS_EFFICACES) 0 else 1 }
            .thenComparator { a, b -> comparerPoints(a.id, b.id) }

    /**
     * Deux débits rangés en ordre croissant de préférence par [comparateur].
     * L'inconnu (`0`) part toujours en queue. En mode économe, les débits
     * au-dessus de [DEBIT_ECONOME] passent après les autres, du plus petit au
     * plus grand ; sinon le plus grand débit est en tête.
     */
    internal fun comparerDebits(a: Int, b: Int, econome: Boolean): Int {
        fun rang(debit: Int): Pair<Int, Int> =
            when {
                debit == 0 -> 2 to 0
                econome && debit > DEBIT_ECONOME -> 1 to debit
                else -> 0 to -debit
            }
        val (tierA, debitA) = rang(a)
        val (tierB, debitB) = rang(b)
        return when {
            tierA != tierB -> tierA.compareTo(tierB)
            else -> debitA.compareTo(debitB)
        }
    }

    /** Le flux à lire en premier dans un groupe, selon [comparateur]. */
    fun meilleur(
        groupe: List<StationIcecast>,
        econome: Boolean,
    ): StationIcecast = groupe.minWith(comparateur(econome))

    /**
     * Les flux de l'émission dans l'ordre de lecture ; un groupe à un seul
     * flux repart tel quel, sans tri.
     */
    fun ordonner(
        groupe: List<StationIcecast>,
        econome: Boolean,
    ): List<StationIcecast> = if (groupe.size == 1) groupe else groupe.sortedWith(comparateur(econome))

    /**
     * Libellé d'un format : « codec débit », le débit seul s'il manque le codec,
     * « format inconnu » s'il manque tout.
     */
    fun formatFlux(e: StationIcecast): String {
        val codec = e.codec.orEmpty()
        val debit = e.debit ?: 0
        return when {
            codec.isNotEmpty() && debit != 0 -> "$codec $debit"
            codec.isNotEmpty() -> codec
            debit != 0 -> "$debit kbit/s"
            else -> "format inconnu"
        }
    }

    /** Libellé affiché d'un format de [formatFlux] : le débit nu d'un « codec débit » prend son unité. */
    fun libelleFormat(format: String): String =
        Regex("^(.+) ([0-9]+)$").matchEntire(format)?.let { "${it.groupValues[1]} ${it.groupValues[2]} kbit/s" } ?: format

    /** Formats distincts du groupe (libellé de [formatFlux]) dans l'ordre de lecture. */
    fun formats(
        groupe: List<StationIcecast>,
        econome: Boolean,
    ): List<String> = ordonner(groupe, econome).map(::formatFlux).distinct()

    /**
     * Ligne du flux dans une liste : « codec débit » puis l'hôte et le chemin
     * du flux, coupés au milieu pour tenir en [garder] caractères.
     */
    fun libelleFlux(e: StationIcecast, garder: Int = 44): String {
        val adresse =
            e.flux
                .substringAfter("://")
                .substringBefore('?')
                .substringBefore('#')
                .trimEnd(*charArrayOf())
        val hote = hote(e.flux)
        val hoteAffiche = if (hote.isEmpty()) adresse.substringBefore('/') else hote
        val reste = adresse.substringAfter('/', "")
        val chemin = if (reste.isNotEmpty()) "/$reste" else ""
        return formatFlux(e) + "" + EllipseMilieu.couper("$hoteAffiche$chemin", garder)
    }
}
