package fr.talraria.aceradios.lecture

import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.extractor.metadata.id3.ApicFrame
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.AnalyseIcy
import fr.talraria.aceradios.coeur.AnalyseId3
import fr.talraria.aceradios.coeur.ApiTitres
import fr.talraria.aceradios.coeur.ChoixJaquette
import fr.talraria.aceradios.coeur.CleAudd
import fr.talraria.aceradios.coeur.CodesTitres
import fr.talraria.aceradios.coeur.FileRemontee
import fr.talraria.aceradios.coeur.Jaquette
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.PlanTitres
import fr.talraria.aceradios.coeur.Publicites
import fr.talraria.aceradios.coeur.SourceJaquette
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.reseau.ClientApiRadios
import fr.talraria.aceradios.reseau.ClientMusicBrainz
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Suit les titres de la station écoutée : métadonnées du flux (ICY, ID3), API de titres ou
 * Metacast FG selon son [PlanTitres], titres reconnus. Chaque titre nouveau est publié dans
 * [EtatLecture.titre], noté dans l'historique, remonté au site, passé à [surTitre], puis sa
 * jaquette est choisie ([ChoixJaquette] : pochette HTTPS du titre, image APIC, base acé,
 * MusicBrainz, sinon le logo) et passée à [afficher].
 */
class SuiviTitres(
    internal val app: RadiosApp,
    private val scope: CoroutineScope,
    private val surTitre: (Station, Titre, Methode) -> Unit,
    private val afficher: (Station, Titre, Jaquette) -> Unit,
    private val enPub: () -> Boolean,
    private val sourceID3: () -> Unit,
) {
    /** Station suivie ; null à l'arrêt. */
    @Volatile var stationId: String? = null
        private set
    private var station: Station? = null
    private var plan = PlanTitres.AUCUN
    private var boucle: Job? = null
    private var jaquette: Job? = null
    @Volatile private var suspendu = false
    /** Génération du titre courant : un résultat d'une génération passée est ignoré. */
    @Volatile private var generation = 0L
    /** Instant (ms) du dernier titre venu d'ailleurs que de la reconnaissance. */
    @Volatile var dernierTitreAutreMs = 0L
        private set

    private val resolveur by lazy { ResolveurJaquettes(app, ClientMusicBrainz()) }

    /** Sources de pochettes, après la base acé : MusicBrainz et le Cover Art Archive. */
    internal val pochettes: SourcePochette by lazy {
        SourcesPochette(listOf(PochettesMusicBrainz(resolveur, app.baseAce)))
    }

    /** Image APIC des trames ID3 du dernier titre ID3, avec la clé de ce titre. */
    @Volatile private var apic: Pair<String, ApicFrame>? = null

    /** Dernières jaquettes retenues, par clé de titre. */
    private val memoire = LinkedHashMap<String, Jaquette>()

    fun demarrer(s: Station) {
        arreter()
        station = s
        stationId = s.id
        suspendu = false
        plan = PlanTitres.pour(s, app.catalogue.idsRadioFrance)
        relancer()
    }

    private fun relancer() {
        val s = station ?: return
        boucle?.cancel()
        boucle = scope.launch {
            val fg = plan.metasFg
            val api = plan.api
            when {
                fg != null -> SuiviMetasFg(fg, s.nom).suivre(
                    surTitre = { t -> if (publier(s, t, Methode.API)) boucleMetasFg(s, t, ApiTitres.RadioFg(fg)) },
                    repli = { delay(PAS_API_MS) },
                )
                api != null -> while (true) {
                    val lu = runCatching { ClientApiRadios.lire(s, api).first }.getOrNull()
                    lu?.enCours?.let { publier(s, it, Methode.API) }
                    delay(lu?.attente?.takeIf { it > 0 }?.times(1000)?.coerceAtLeast(PAS_MIN_MS) ?: PAS_API_MS)
                }
            }
        }
    }

    fun arreter() {
        boucle?.cancel()
        jaquette?.cancel()
        boucle = null
        station = null
        stationId = null
        // Le code de la station est relu à la reprise.
        EtatLecture.codeCourant.value = null
        generation++
    }

    /** Lecture en pause : plus de sondage. */
    fun suspendre() {
        suspendu = true
        boucle?.cancel()
    }

    fun reprendre() {
        if (!suspendu) return
        suspendu = false
        relancer()
    }

    /** Métadonnées du flux : titres ICY et trames ID3. */
    fun metadonnees(m: Metadata) {
        val s = station ?: return
        if (!plan.lireFlux) return
        for (i in 0 until m.length()) {
            val e = m[i]
            if (e is IcyInfo) {
                val brut = e.rawMetadata.toString(Charsets.UTF_8)
                CodesTitres.codeIcy(e.title, brut)?.let { suivreCode(s, it); continue }
                AnalyseIcy.titre(e.title, brut, s.nom)?.let {
                    EtatLecture.codeCourant.value = null
                    EtatLecture.codeInconnu.value = null
                    if (!enPub()) publier(s, it, Methode.ICY)
                }
            }
        }
        val trames = tramesId3(m)
        if (trames.isEmpty()) return
        if (Publicites.id3(trames)) sourceID3()
        else AnalyseId3.titre(trames, s.nom)?.let { t ->
            apic = (0 until m.length()).firstNotNullOfOrNull { m[it] as? ApicFrame }?.let { t.cle to it }
            publier(s, t, Methode.ID3)
        }
    }

    /** Un titre reconnu (reconnaissance audio, partage reçu…) pour la station [s]. */
    fun publierReconnu(s: Station, t: Titre, source: String?, score: Int? = null, confiance: Int? = null) {
        if (s.id != stationId) return
        OriginesTitres.noter(s.id, Methode.RECONNU.code, source, "${t.artiste} - ${t.titre}", t.artiste, t.titre)
        publier(s, t, Methode.RECONNU, force = true)
        // Le code inconnu diffusé est appris d'après ce titre reconnu.
        val code = EtatLecture.codeInconnu.value?.takeIf { it.first == s.id }?.second ?: return
        val fam = CodesTitres.famille(s) ?: return
        scope.launch { apprendreCode(source, fam, code, t.artiste, t.titre, s, confiance) }
    }

    /**
     * Un code diffusé au lieu d'un titre : le titre qu'il désigne, s'il est connu (appareil, puis
     * table commune), est publié ; sinon le code est noté inconnu.
     */
    private fun suivreCode(s: Station, code: String) {
        if (EtatLecture.codeCourant.value == s.id to code) return
        EtatLecture.codeCourant.value = s.id to code
        val fam = CodesTitres.famille(s)
        scope.launch {
            val connu = runCatching {
                app.codes.reconnu(fam, code)
                    ?: app.codes.consulter(fam, code)?.takeIf { it.sur }?.let { it.artiste.orEmpty() to it.titre.orEmpty() }
            }.getOrNull()
            if (EtatLecture.codeCourant.value != s.id to code) return@launch
            EtatLecture.codeInconnu.value = if (connu == null) s.id to code else null
            // Un code inconnu ne laisse pas le morceau précédent affiché.
            if (connu == null) EtatLecture.titre.value?.let { titreEcarte(s.id, it.titre.cle) }
            val maintenant = System.currentTimeMillis() / 1000
            remonter { it.ajouterCode(s.id, Methode.NRJAUDIO, code, connu?.let { (a, ti) -> Titre(a, ti) }, maintenant, maintenant) }
            connu?.let { (a, ti) -> publier(s, Titre(a, ti), Methode.NRJAUDIO) }
        }
    }

    /** Fin de pub : le dernier titre s'affiche de nouveau. */
    fun finPub() {
        val s = station ?: return
        val courant = EtatLecture.titre.value?.takeIf { it.stationId == s.id } ?: return
        memoire[courant.titre.cle]?.let { afficher(s, courant.titre, it) }
    }

    /** Un titre écarté (technique) ne reste pas affiché. */
    fun titreEcarte(stationId: String, cle: String) {
        if (EtatLecture.titre.value?.let { it.stationId == stationId && it.titre.cle == cle } == true) {
            EtatLecture.titre.value = null
            EtatLecture.jaquette.value = null
        }
    }

    /** Garde la jaquette connue d'un titre (titre préchargé). */
    fun memoriser(t: Titre, j: Jaquette) {
        synchronized(memoire) {
            memoire[t.cle] = j
            if (memoire.size > MEMOIRE) memoire.remove(memoire.keys.first())
        }
    }

    /** Les pochettes ont changé : la jaquette du titre courant est cherchée de nouveau. */
    fun pochettesChangees() {
        val s = station ?: return
        val courant = EtatLecture.titre.value?.takeIf { it.stationId == s.id } ?: return
        synchronized(memoire) { memoire.remove(courant.titre.cle) }
        chercherJaquette(s, courant.titre)
    }

    /** Nouvelle liste NRJ : les titres sont relus sans attendre la fin du pas. */
    fun surListeNrj() {
        if (!suspendu) relancer()
    }

    /**
     * La jaquette d'un titre : la pochette HTTPS qu'il porte ou son image APIC ([ChoixJaquette]),
     * celle déjà retenue, la base acé puis MusicBrainz si la recherche est utile ; null sans
     * résultat ou si [actuel] devient faux.
     */
    suspend fun resoudreJaquette(s: Station, t: Titre, actuel: () -> Boolean): Jaquette? {
        val locale = apic?.takeIf { it.first == t.cle }?.second?.let { resolveur.apic(it.pictureData, it.mimeType) }
        ChoixJaquette.choisir(t.pochette, locale, null, null).takeIf { it.source != SourceJaquette.AUCUNE }?.let { return it }
        synchronized(memoire) { memoire[t.cle] }?.let { return it }
        if (!ChoixJaquette.rechercheUtile(t, locale)) return null
        val gen = generation
        val url = majJaquetteBase(s, t, gen)?.let { Jaquette(it, SourceJaquette.BASE_ACE) }
            ?: (if (actuel()) majJaquetteMb(s, t, gen) else null)?.let { Jaquette(it, SourceJaquette.COVER_ART_ARCHIVE) }
        return url?.takeIf { actuel() }
    }

    /** Vrai si [url] est exclue pour ce titre. */
    internal fun exclue(artiste: String, titre: String, url: String?): Boolean =
        app.baseAce.exclueSite(artiste, titre, url)

    /** Résultat d'une source de pochette : noté dans l'origine du titre s'il est encore d'actualité. */
    internal fun soumettre(s: Station, t: Titre, gen: Long, source: SourceJaquette, url: String?) {
        if (gen != generation || url == null) return
        OriginesTitres.noter(s.id, "pochette", source.name, url, t.artiste, t.titre)
    }

    /** Pochette d'un titre de Radio FG. */
    internal suspend fun chercherPochetteFg(s: Station, t: Titre, fg: ApiTitres.RadioFg) {
        if (s.id != stationId || fg.idMds.isEmpty()) return
        chercherJaquette(s, t)
    }

    /** Publie [t] s'il est nouveau ; vrai s'il l'est. */
    private fun publier(s: Station, t: Titre, methode: Methode, force: Boolean = false): Boolean {
        if (s.id != stationId || app.techniques.technique(s.id, t.artiste, t.titre, s.nom)) return false
        val avant = EtatLecture.titre.value
        if (!force && avant != null && avant.stationId == s.id && avant.titre.cle == t.cle) return false
        generation++
        if (methode != Methode.RECONNU) dernierTitreAutreMs = System.currentTimeMillis()
        EtatLecture.titre.value = TitreCourant(s.id, t, methode, System.currentTimeMillis() / 1000)
        app.historique.noter(s.id, t, methode)
        // Un titre codé est remonté avec son code (suivreCode).
        if (methode != Methode.NRJAUDIO) remonter { it.ajouter(s.id, methode, listOf(t), System.currentTimeMillis() / 1000) }
        surTitre(s, t, methode)
        chercherJaquette(s, t)
        return true
    }

    /**
     * Met un titre dans la file des remontées et planifie leur envoi, comme [CollecteTitres] pour
     * les favoris : avec un jeton pour l'adresse du site et le droit `titres`.
     */
    private fun remonter(ajout: (FileRemontee) -> Unit) {
        val droits = app.appareil.infos.value?.droits.orEmpty()
        if (app.appareil.jetonPour(app.reglages.base.value) == null || !CleAudd.peut(droits, "titres")) return
        app.remontees.modifier(ajout)
        RemonteeWorker.planifier(app)
    }

    private fun chercherJaquette(s: Station, t: Titre) {
        jaquette?.cancel()
        val gen = generation
        jaquette = scope.launch {
            val j = runCatching { resoudreJaquette(s, t) { gen == generation } }.getOrNull()
                ?: ChoixJaquette.choisir(null, null, null, s.logo)
            if (gen != generation || !isActive) return@launch
            memoriser(t, j)
            EtatLecture.jaquette.value = JaquetteCourante(s.id, t.cle, j)
            afficher(s, t, j)
        }
    }

    private companion object {
        const val PAS_API_MS = 30_000L
        const val PAS_MIN_MS = 5_000L
        const val MEMOIRE = 50
    }
}
