package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.EcartTechnique
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.TitresTechniques
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stockage local des écarts de titres techniques : un fichier JSON réécrit en entier à
 * chaque changement.
 *
 * L'ensemble des clés est gardé à part pour que [technique] réponde sans toucher le
 * disque, et les résultats du test sont mis en cache par station + artiste + titre.
 * Le nom de station n'est résolu qu'après ces deux tests.
 */
class StockTitresTechniques(
    context: Context,
    private val nomStation: (String) -> String?,
) {
    private val fichier = File(context.filesDir, "titres-techniques.json")

    /**
     * A missing or unreadable file gives null here instead of throwing, so construction never
     * fails on disk errors.
     */
    private val _liste = MutableStateFlow(TitresTechniques.lire(runCatching { fichier.readText() }.getOrNull()))

    /** Les écarts enregistrés. */
    val liste: StateFlow<List<EcartTechnique>> = _liste.asStateFlow()

    /** Clés des écarts enregistrés, pour un test sans disque. */
    @Volatile
    private var cles: Set<String> = TitresTechniques.cles(_liste.value)

    /** station + artiste + titre → technique ? (LRU bornée) */
    private val cache = object : LinkedHashMap<String, Boolean>(256, 0.75f, true) {
        // Access order (the true flag) makes this an LRU: each read moves the entry last, and once
        // 4,000 entries are exceeded the least recently used one is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>) = size > 4_000
    }

    /** Le morceau est-il un titre technique de la station ? */
    fun technique(station: String?, artiste: String, titre: String, nom: String? = null): Boolean {
        if (!TitresTechniques.releve(station)) return false
        // A recorded key answers at once, without the cache or a name lookup.
        if (TitresTechniques.cleEcart(station!!, artiste, titre) in cles) return true
        // The NUL separator keeps "a"+"bc" and "ab"+"c" from sharing a key.
        val cle = "$station\u0000$artiste\u0000$titre"
        // The lock covers only map access; two threads may both compute a missing entry, which
        // just stores the same value twice.
        synchronized(cache) { cache[cle] }?.let { return it }
        val n = nom ?: nomStation(station)
        val sonore = TitresTechniques.technique(station, n ?: "", artiste, titre)
        // memoize seulement quand le nom est déjà là : sinon le repli ""
        // empoisonnerait le cache du morceau
        if (n != null) synchronized(cache) { cache[cle] = sonore }
        return sonore
    }

    /** Enregistre localement l'écart d'un titre technique ; null si la station n'est pas
     * relevée ou si le titre est vide. */
    @Synchronized
    fun ecarter(station: String, artiste: String, titre: String): EcartTechnique? {
        if (!TitresTechniques.releve(station) || titre.isBlank()) return null
        val ecart = EcartTechnique(
            station = station,
            cle = Normalisation.cleTitre(artiste, titre),
            artiste = artiste,
            titre = titre,
            le = System.currentTimeMillis() / 1000,
        )
        ecrire(TitresTechniques.ajouter(_liste.value, ecart))
        return ecart
    }

    /** Défait l'écart : le morceau redevient normal. */
    @Synchronized
    fun retablir(e: EcartTechnique) =
        ecrire(TitresTechniques.retirer(_liste.value, e.station, e.cle))

    private fun ecrire(l: List<EcartTechnique>) {
        // on publie le nouvel état avant l'écriture disque
        cles = TitresTechniques.cles(l)
        _liste.value = l
        // tmp + rename : l'écrasement ne laisse pas un fichier tronqué à la place de la table
        runCatching {
            val tmp = File(fichier.parentFile, fichier.name + ".tmp")
            tmp.writeText(TitresTechniques.ecrire(l))
            if (!tmp.renameTo(fichier)) {
                fichier.delete()   // repli si le renommage par-dessus échoue
                tmp.renameTo(fichier)
            }
        }
    }
}
