package fr.talraria.aceradios.donnees

import android.content.Context

import androidx.paging.PagingSource

import fr.talraria.aceradios.coeur.Adresses
import fr.talraria.aceradios.coeur.CorrespondanceEmpreintes
import fr.talraria.aceradios.coeur.DoublonsHistorique
import fr.talraria.aceradios.coeur.Empreinte
import fr.talraria.aceradios.coeur.Empreintes
import fr.talraria.aceradios.coeur.EntreeHistorique
import fr.talraria.aceradios.coeur.FiltreHistorique
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.RequetesEntendu
import fr.talraria.aceradios.coeur.Titre

/**
 * Base locale : titres entendus et empreintes audio, avec la reprise unique de l'ancien
 * historique dans les titres.
 */
class DepotLocal(
    private val context: Context,
    /** Ancien historique par station, repris une seule fois dans la base. */
    private val historique: () -> Map<String, List<EntreeHistorique>>,
    baseFournie: BaseLocale? = null,
) {
    /** Le score retenu par le dernier [reconnaitre] réussi. */
    @Volatile
    var dernierScore: Int? = null

    /**
     * Filtre des titres techniques : un titre (station, artiste, titre) pour lequel il rend
     * vrai n'est ni noté ni listé.
     */
    @Volatile
    var technique: ((station: String, artiste: String, titre: String) -> Boolean)? = null

    /**
     * With no filter set, the same list is returned unfiltered.
     */
    private fun <T> List<T>.sansTechniques(
        st: (T) -> String, a: (T) -> String, t: (T) -> String,
    ): List<T> = technique?.let { f -> filterNot { f(st(it), a(it), t(it)) } } ?: this

    /**
     * The database is opened on first use; a supplied baseFournie is used as is.
     */
    internal val base: BaseLocale by lazy {
        baseFournie ?: BaseLocale.ouvrir(context)
    }
    private val prefs = context.getSharedPreferences("base-locale", Context.MODE_PRIVATE)

    /**
     * SHA-256 recalculés des extraits dont l'identifiant n'est pas déjà un SHA-256
     * (64 caractères hexadécimaux).
     */
    private val shasAnciens: Set<String> by lazy {
        // Only extracts whose id is not a 64-character lowercase hex SHA-256 are rehashed, from
        // their first 4000 empreintes, the same slice that apprendre hashes for its default id.
        // Being lazy, the set is built once from at most MAX_EXTRAITS extracts, and extracts added
        // later are not in it.
        base.empreintes()
            .extraits(MAX_EXTRAITS)
            .filterNot { it.id.matches(Regex("^[0-9a-f]{64}\$")) }
            .map { Empreintes.sha256(empreintesDe(it).take(4000)) }
            .toSet()
    }

    private fun reprendreHistorique() {
        if (prefs.getBoolean("historique_repris", false)) return
        historique().flatMap { (station, liste) ->
            liste.map {
                TitreLocal(
                    station = station, artiste = it.artiste, titre = it.titre,
                    cle = Titre(it.artiste, it.titre).cle,
                    debut = it.debut, fin = it.fin,
                )
            }
        }.chunked(500).forEach { base.titres().ajouterTous(it) }
        // The flag is written only after every batch. An interruption before that means the next
        // call imports the whole old history again.
        prefs.edit().putBoolean("historique_repris", true).apply()
    }

    /**
     * Note un titre entendu ; un passage déjà noté parmi les derniers de la station est
     * prolongé au lieu d'être doublé.
     */
    fun noterTitre(
        station: String,
        t: Titre,
        methode: Methode?,
        debut: Long,
        origine: String = "local",
    ) {
        // The import runs before the blank and technical checks, so even ignored titles trigger
        // it.
        reprendreHistorique()
        if (t.titre.isBlank()) return
        if (technique?.invoke(station, t.artiste, t.titre) == true) return

        // Pochette toujours en https.
        val pochette = Adresses.httpsPublique(t.pochette)
        // Les 3 derniers titres de la station servent à repérer le même passage.
        val derniers = base.titres().station(station, 3)
        val prolonge = DoublonsHistorique.prolonge(
            derniers, t.artiste, t.titre, debut,
            { DoublonsHistorique.cle(it.artiste, it.titre) },
            { it.debut },
        )
        // An index outside derniers means no matching passage, and a new row is added. On a match,
        // only the pochette is refreshed, and only when a new non-null one differs.
        derniers.getOrNull(prolonge)?.let { existant ->
            if (pochette != null && existant.pochette != pochette) {
                base.titres().majPochette(existant.num, pochette)
            }
            return
        }
        base.titres().ajouter(
            TitreLocal(
                station = station, artiste = t.artiste, titre = t.titre,
                cle = t.cle, debut = debut,
                fin = t.fin, methode = methode?.code, origine = origine, pochette = pochette,
            ),
        )
    }

    /** Réécrit les titres déjà notés d'après la table d'alias. */
    fun migrerAlias(alias: Map<String, String>) {
        if (alias.isEmpty()) return
        reprendreHistorique()
        base.titres().migrerAlias(alias)
    }

    /** Historique d'une station, sans les titres techniques. */
    fun titresStation(station: String, limite: Int = 500): List<TitreLocal> {
        reprendreHistorique()
        return base.titres().station(station, limite).sansTechniques({ it.station }, { it.artiste }, { it.titre })
    }

    /** Titres notés depuis [depuis], sans les titres techniques. */
    fun titresDepuis(depuis: Long, limite: Int = 5_000): List<TitreLocal> {
        reprendreHistorique()
        return base.titres().depuis(depuis, limite).sansTechniques({ it.station }, { it.artiste }, { it.titre })
    }

    /** Retire le titre noté à [debut] sur [station]. */
    fun retirerTitre(station: String, debut: Long) {
        base.titres().retirer(station, debut)
    }

    /**
     * Fusion des titres du site de la station (origine `site`) : un passage déjà connu
     * (cf. [DoublonsHistorique]) n'est pas ajouté deux fois.
     */
    fun importerSite(station: String, l: List<Titre>) {
        reprendreHistorique()
        // Only the 500 latest passages are compared. An older duplicate is not detected.
        val connus = base.titres().station(station, 500)
            .map { DoublonsHistorique.cle(it.artiste, it.titre) to it.debut }
        val aAjouter = l
            .filter {
                // Entries without debut are dropped here, which makes the later !! on debut safe.
                it.titre.isNotBlank() && it.debut != null &&
                    technique?.invoke(station, it.artiste, it.titre) != true &&
                        connus.none { (cle, debut) ->
                            DoublonsHistorique.memePassage(
                                cle, debut, DoublonsHistorique.cle(it.artiste, it.titre), it.debut!!,
                            )
                        }
            }
            .map {
                TitreLocal(
                    station = station, artiste = it.artiste, titre = it.titre,
                    cle = it.cle, debut = it.debut!!, origine = "site",
                    pochette = Adresses.httpsPublique(it.pochette),
                )
            }
        aAjouter.chunked(200).forEach { base.titres().ajouterTous(it) }
    }

    /** Début du dernier titre noté ; [station] nul est passé comme chaîne vide. */
    fun dernierDebut(station: String?): Long? {
        reprendreHistorique()
        return base.titres().dernierDebut(station.orEmpty())
    }

    /** Titres par station, sans les titres techniques. */
    fun titresStations(): List<TitreStation> {
        reprendreHistorique()
        return base.titres().titresStations().sansTechniques({ it.station }, { it.artiste }, { it.titre })
    }

    /** Source paginée de l'historique selon le filtre (900 clés aimées au plus). */
    fun pageHistorique(
        f: FiltreHistorique,
        maintenantS: Long,
        clesAimees: List<String>,
    ): PagingSource<Int, TitreLocal> =
        base.titres().page(
            f.station.orEmpty(), f.depuis(maintenantS), f.motif(), if (f.aimesSeulement) 1 else 0,
            clesAimees.take(900).ifEmpty { listOf("") },
        )

    /**
     * Une page des titres entendus depuis [depuis] ; [clesAimees] non nul active le filtre des
     * favoris (900 clés au plus).
     */
    fun pageEntendu(
        depuis: Long,
        station: String?,
        motif: String,
        clesAimees: List<String>?,
        tri: String, limite: Int, decalage: Int = 0,
    ): List<RequetesEntendu.Ligne> {
        reprendreHistorique()
        // The 1/0 flag tells the query whether to filter on favourites. The placeholder keeps the
        // IN list non-empty when there are no keys. For the technical filter, only the first
        // station of the comma-separated list is checked.
        return base.titres().pageEntendu(
            depuis, station.orEmpty(), motif, if (clesAimees != null) 1 else 0,
            (clesAimees ?: emptyList()).take(900).ifEmpty { listOf("") },
            tri, limite, decalage,
        ).sansTechniques({ it.stations.orEmpty().substringBefore(',') }, { it.artiste }, { it.titre })
    }

    /** Nombre de titres entendus pour les mêmes critères que [pageEntendu]. */
    fun compteEntendu(depuis: Long, station: String?, motif: String, clesAimees: List<String>?): Int {
        reprendreHistorique()
        return base.titres().compteEntendu(
            depuis, station.orEmpty(), motif, if (clesAimees != null) 1 else 0,
            (clesAimees ?: emptyList()).take(900).ifEmpty { listOf("") },
        )
    }

    /** Stations avec leur nombre de titres entendus depuis [depuis]. */
    fun stationsEntendu(depuis: Long): List<Pair<String, Int>> {
        reprendreHistorique()
        return base.titres().stationsEntendu(depuis).map { it.station to it.titres }
    }

    /** Déclenche la reprise de l'ancien historique. */
    fun preparerHistorique() { reprendreHistorique() }

    /**
     * Enregistre un extrait et ses empreintes ; rend son identifiant, ou null s'il n'a pas été
     * ajouté.
     */
    fun apprendre(
        t: Titre,
        e: List<Empreinte>,
        dureeS: Int,
        station: String?,
        position: Int?,
        methode: Methode?,
        id: String = Empreintes.sha256(e.take(4000)),
        origine: String = "local",
        le: Long = System.currentTimeMillis() / 1000,
    ): String? {
        // Fewer than 50 empreintes or a blank title is never learned.
        if (e.size < 50 || t.titre.isBlank()) return null
        val dao = base.empreintes()
        // Au plus 3 extraits par titre, et jamais deux fois le même.
        if (possede(id) || dao.nombrePour(t.cle) >= 3) return null
        // Extrait, empreintes et plafond dans une seule transaction.
        var ajoute = false
        base.runInTransaction {
            val num = dao.ajouterExtrait(
                ExtraitLocal(
                    id = id, artiste = t.artiste, titre = t.titre, cle = t.cle,
                    station = station, position = position, duree = dureeS,
                    methode = methode?.code, le = le, origine = origine,
                ),
            )
            // Only a positive num counts as a new extract. Otherwise no empreintes are written and
            // apprendre returns null.
            if (num > 0) {
                dao.ajouterEmpreintes(e.map { EmpreinteLocale(it.hash, num, it.decalage) })
                ajoute = true
            }
            // Plafond : au-delà de MAX_EXTRAITS, les plus anciens partent avec leurs empreintes.
            val exces = dao.nombre() - MAX_EXTRAITS
            if (exces > 0) {
                val vieux = dao.plusAnciens(exces)
                dao.retirerEmpreintes(vieux)
                dao.retirerExtraits(vieux)
            }
        }
        // ajoute is set inside the transaction, so it reflects whether the extract was actually
        // inserted.
        return if (ajoute) id else null
    }

    /**
     * Le meilleur candidat de la base pour ces empreintes : rend le titre et la
     * [CorrespondanceEmpreintes.position] dans la piste, ou null.
     */
    fun reconnaitre(e: List<Empreinte>): Pair<Titre, Int?>? {
        // Under 20 empreintes, no match is attempted and dernierScore is unchanged.
        if (e.size < 20) return null
        val dao = base.empreintes()
        // Lignes par hachage, lues par lots de 900 hachages distincts.
        val lignes = HashMap<Int, MutableList<Pair<Long, Int>>>()
        // Batches of 900 keep each query under SQLite's default limit of 999 bound parameters.
        // distinct avoids fetching the same hash twice.
        for (lot in e.map { it.hash }.distinct().chunked(900)) {
            for (ligne in dao.lignes(lot)) {
                lignes.getOrPut(ligne.hash) { ArrayList() }.add(ligne.extrait to ligne.decalage)
            }
        }
        if (lignes.isEmpty()) return null
        val scores = CorrespondanceEmpreintes.scorer(e) { lignes[it] ?: emptyList() }
        // Extraits lus une seule fois chacun.
        val extraits = HashMap<Long, ExtraitLocal?>()
        // Kotlin's getOrPut treats a stored null as absent, so an extract that was not found is
        // read again on every call.
        fun extrait(num: Long): ExtraitLocal? = extraits.getOrPut(num) { dao.extrait(num) }
        val choix = CorrespondanceEmpreintes.choisir(scores) { extrait(it)?.cle } ?: return null
        val hit = extrait(choix.extrait) ?: return null
        // dernierScore changes only on success. After a failed call it still holds the previous
        // score.
        dernierScore = choix.score
        return Titre(hit.artiste, hit.titre) to CorrespondanceEmpreintes.position(hit.position, choix.delta)
    }

    /** Les extraits enregistrés, au plus [limite]. */
    fun extraits(limite: Int = 1_000): List<ExtraitLocal> =
        base.empreintes().extraits(limite)

    /** Les empreintes d'un extrait. */
    fun empreintesDe(x: ExtraitLocal): List<Empreinte> =
        base.empreintes().empreintesDe(x.num).map { Empreinte(it.hash, it.decalage) }

    /** Nombre d'extraits enregistrés. */
    fun nombreExtraits(): Int = base.empreintes().nombre()

    /** Cet extrait, désigné par son SHA, est-il déjà connu ? */
    fun possede(sha: String): Boolean =
        base.empreintes().extraitParId(sha) != null || sha in shasAnciens

    /** Nombre d'extraits enregistrés pour ce titre. */
    fun nombrePour(t: Titre): Int =
        base.empreintes().nombrePour(t.cle)

    companion object {
        const val MAX_EXTRAITS = 1000
    }
}
