package fr.talraria.aceradios.coeur

import java.util.concurrent.ConcurrentHashMap

/**
 * L'annuaire préparé une fois : les flux regroupés en cartes, et pour chaque
 * carte ses clés de recherche déjà normalisées. Les ordres de tri sont
 * calculés au premier usage puis gardés.
 */
class IndexAnnuaire(val stations: List<StationIcecast>) {

    /** Les cartes, une par regroupement de flux. */
    val cartes: List<CarteAnnuaire> = RegroupementAnnuaire.regrouper(stations).map { CarteAnnuaire(it) }
    val taille: Int get() = stations.size

    /** La station Icecast d'un identifiant, ou null. */
    fun station(id: String): StationIcecast? = parId[id]
    /**
     * Built on the first lookup. With duplicate ids, the last station wins.
     */
    private val parId: Map<String, StationIcecast> by lazy {
        stations.associateBy { it.id }
    }

    /**
     * These arrays share the indices of cartes, and ordre and the passes rely on that.
     */
    private val noms = Array(cartes.size) { Recherche.normaliser(cartes[it].nom) }
    private val genres = Array(cartes.size) { Recherche.normaliser(cartes[it].genre.orEmpty()) }
    // Les noms normalisés des flux de chaque carte, dédoublonnés : la
    // recherche exacte s'y compare.
    private val nomsFlux = Array(cartes.size) { i ->
        cartes[i].flux.mapTo(LinkedHashSet()) { Recherche.normaliser(it.nom) }.toTypedArray<String>()
    }
    // Les clés de recherche de chaque carte : noms des flux, genres, pays
    // (code et nom) et codecs, normalisés et joints.
    private val cles = Array(cartes.size) { i ->
        buildSet {
            addAll(nomsFlux[i])
            for (s in cartes[i].flux) {
                s.genre?.let { add(Recherche.normaliser(it)) }
                // Code and name go into one key so that a search on either finds the card. An
                // unknown code adds only the code.
                s.pays?.let { add(Recherche.normaliser(it + " " + (AnnuaireIcecast.nomPays(it) ?: ""))) }
                s.codec?.let { add(Recherche.normaliser(it)) }
            }
        }.joinToString(" ")
    }

    // Chaque ordre est calculé au premier usage. Départage commun : le nom
    // normalisé, puis l'identifiant, pour un ordre stable. Les cartes sans
    // valeur pour le tri vont à la fin.
    private val ordres = ConcurrentHashMap<TriAnnuaire, IntArray>()

    /** L'ordre des cartes pour un tri — calculé au premier appel, gardé. */
    fun ordre(t: TriAnnuaire): IntArray = ordres.getOrPut(t) {
        val message: Comparator<Int> = when (t) {
            TriAnnuaire.NOM -> compareBy<Int>({ noms[it] }, { cartes[it].id })
            // false sorts before true, so cards with an empty genre go last.
            TriAnnuaire.GENRE -> compareBy<Int>({ genres[it].isEmpty() }, { genres[it] })
                .then(compareBy<Int>({ noms[it] }, { cartes[it].id }))
            TriAnnuaire.PAYS -> compareBy<Int>({ cartes[it].pays == null }, { cartes[it].pays })
                .then(compareBy<Int>({ noms[it] }, { cartes[it].id }))
            // Negated so the highest bitrate comes first. Cards without a bitrate all get 0 and
            // fall back to the name.
            TriAnnuaire.DEBIT -> compareBy<Int>({ cartes[it].debitMax == null }, { -(cartes[it].debitMax ?: 0) })
                .then(compareBy<Int>({ noms[it] }, { cartes[it].id }))
        }
        // Concurrent first calls may each sort, but getOrPut keeps one array, which every later
        // caller shares.
        cartes.indices.sortedWith(message).toIntArray()
    }

    /**
     * Returns the cards that contain every search word, in the chosen sort. When a non-empty
     * search finds nothing at all, the second pass replaces the first. An empty search always
     * keeps the first pass.
     */
    fun filtrer(f: FiltreAnnuaire): ResultatAnnuaire {
        val mots = Recherche.mots(f.recherche)
        val brut = Recherche.normaliser(f.recherche)

        // Chaque mot doit se trouver dans les clés de la carte.
        val ordre = ordre(f.tri)

        // Si la recherche ne donne rien du tout (ni carte, ni carte masquée,
        // ni pays), une seconde passe compare les mots avec Recherche.contient.
        return filtrerPasse(ordre, mots, this, f, brut, secondePasse = false)
            .takeIf { mots.isEmpty() || it.cartes.isNotEmpty() || it.muettesMasquees + it.adultesMasquees > 0 || it.pays.isNotEmpty() || it.sansPays > 0 }
            ?: filtrerPasse(ordre, mots, this, f, brut, secondePasse = true)
    }

    private fun filtrerPasse(
        ordre: IntArray, mots: List<String>, index: IndexAnnuaire,
        f: FiltreAnnuaire, brut: String, secondePasse: Boolean
    ): ResultatAnnuaire {
        val exactes = ArrayList<CarteAnnuaire>()
        val autres = ArrayList<CarteAnnuaire>()
        val compteGenre = HashMap<String, Int>()
        var masquees = 0
        var adultesMasquees = 0
        var sansPays = 0
        for (c in ordre) {
            // The first pass tests plain substrings of the joined keys. The second uses
            // Recherche.contient.
            if (mots.isNotEmpty() && !mots.all { if (secondePasse) Recherche.contient(index.cles[c], it) else index.cles[c].contains(it) }) continue
            val d = index.cartes[c]
            when {
                // A card that is both adult and silent counts only as adult.
                d.adulte && !f.adulte -> adultesMasquees++ // le contenu adulte est vérifié en premier
                d.muette && f.sansMuettes -> masquees++
                else -> {
                    // les pays présents sont comptés avant le filtre de pays
                    if (d.pays != null) compteGenre[d.pays] = (compteGenre[d.pays] ?: 0) + 1 else sansPays++
                    val paysOk = when (val p = f.pays) {
                        // With no country filter every card is kept. An empty string keeps only
                        // cards without a country.
                        null -> true
                        "" -> d.pays == null // « sans pays déclaré »
                        else -> d.pays == p
                    }
                    if (paysOk) {
                        // exacte : la recherche entière égale le nom d'un flux
                        if (brut.isNotEmpty() && brut in index.nomsFlux[c]) exactes.add(d) else autres.add(d)
                    }
                }
            }
        }
        // pays les plus fréquents d'abord, puis par nom
        val genres = compteGenre.map { (g, n) -> PaysPresent(g, n) }
            .sortedWith(compareBy({ -it.cartes }, { AnnuaireIcecast.nomPays(it.code) ?: it.code }))
        // les exactes d'abord, puis les autres, chacune dans l'ordre du tri
        return ResultatAnnuaire(exactes + autres, masquees, adultesMasquees, exactes.size, genres, sansPays)
    }
}
