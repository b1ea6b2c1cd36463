package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.Synchro
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsPerso
import fr.talraria.aceradios.coeur.emissions.EntreeFile
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.coeur.emissions.VitessesEmission
import fr.talraria.aceradios.coeur.texte
import java.text.Normalizer
import kotlin.math.max
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Traduit les observations du lecteur (suivis d'émissions, épisodes, file de lecture) en éléments de
 * synchronisation des podcasts, en filtrant ce qui ne doit pas quitter l'appareil.
 */
object ObservationPodcasts {

    // ─────────────────────────────── Nom d'appareil et filtres ───────────────────────────────

    private val AUTORISES = Regex("[^A-Za-z0-9 ._-]")
    private val BALISES = Regex("<[^>]*>")
    private val MARQUES = Regex("\\p{M}+")

    /**
     * Le nom d'appareil, assaini : balises retirées, accents retirés, caractères réduits à une liste
     * sûre, espaces condensés, 40 caractères max ; [defaut] s'il ne reste rien.
     */
    fun nomAppareilSur(nom: String?, defaut: String = "Telephone"): String {
        // Tags become a space, not nothing, so the words on either side stay apart. NFKD then
        // splits each accented letter into base letter plus combining mark, and MARQUES drops the
        // marks: "Café" gives "Cafe".
        val plat = Normalizer.normalize(nom.orEmpty().replace(BALISES, " "), Normalizer.Form.NFKD)
            .replace(MARQUES, "")
        // The allow-list is applied only after accents are stripped, so "é" survives as "e"
        // instead of vanishing. Trimming again after take(40) drops a space left at the cut.
        return AUTORISES.replace(plat, "").trim()
            .replace(Regex(" +"), " ")
            .take(40).trim()
            .ifEmpty { defaut }
    }

    /**
     * Une émission que le site peut suivre : flux ASCII court et public, pas apparemment privé, et dont
     * la clé de flux est elle aussi un ASCII court sans espace.
     */
    fun emissionSynchronisable(flux: String?, idCatalogue: String? = null): Boolean =
        flux != null &&
            ReglesPodcasts.asciiSansEspace(flux, 600) &&
            Synchro.urlPublique(flux) &&
            !ReglesPodcasts.fluxApparemmentPrive(flux, idCatalogue) &&
            ReglesPodcasts.asciiSansEspace(ReglesPodcasts.cleFlux(flux), 300)

    /**
     * L'identifiant de catalogue de l'émission. Les créations locales ([EmissionsPerso]) n'en
     * portent pas.
     */
    fun idCatalogue(e: Emission): String? {
        val id = e.id
        return if (EmissionsPerso.estPerso(id)) null else id
    }

    // ─────────────────────────────── Observé → vue locale ───────────────────────────────

    /**
     * Une clé qu'une ligne synchronisée peut porter : préfixe `u:`, ASCII court sans espace, et pas
     * d'adresse apparemment privée.
     */
    private fun cleSure(cle: String): Boolean =
        cle.startsWith("u:") && ReglesPodcasts.asciiSansEspace(cle, 400) &&
            !ReglesPodcasts.adresseApparemmentPrivee(cle)

    /**
     * Projette le [SuiviEmission] sur la vue par épisode : écoutes terminées, épisode en cours avec sa
     * position, puis positions connues des autres épisodes. Alias et clés non sûres sont écartés.
     */
    fun vueLocale(s: SuiviEmission): Map<String, VueEpisode> {
        val resultat = LinkedHashMap<String, VueEpisode>()

        // Écoutes terminées ; chacune porte l'écoute qui la précède dans la liste, si celle-ci n'est
        // pas une clé `u:`.
        s.ecoutes.forEachIndexed { i, cle ->
            if (cleSure(cle) && cle !in s.alias) {
                // This is the entry just before in the list; for index 0, getOrNull gives null, so
                // the first listen carries nothing.
                val succ = s.ecoutes.getOrNull(i - 1)
                resultat[cle] = VueEpisode(
                    cle, true, null, null,
                    if (succ != null && !succ.startsWith("u:")) succ else null,
                )
            }
        }

        // L'épisode en cours, s'il a une position et n'est pas déjà marqué écouté.
        val enCoursCle = s.enCoursCle
        val enCours = s.enCours
        // A zero position is not passed on as an episode in progress.
        if (enCoursCle != null && enCours != null && s.positionMs > 0L && cleSure(enCoursCle)) {
            val vue = resultat[enCoursCle]
            // A finished listen wins over an in-progress position for the same key.
            if (vue == null || !vue.ecoute) {
                resultat[enCoursCle] = VueEpisode(
                    enCoursCle, false,
                    s.positionMs,
                    // Une durée nulle ou négative n'est pas transmise.
                    s.enCoursDureeMs?.takeIf { it > 0L },
                    enCours,
                )
            }
        }

        // Les positions connues des autres épisodes, sans écraser ce qui précède.
        for ((cle, ms) in s.positionsParCle) {
            // Keys already placed as listened or in progress keep their view.
            if (cleSure(cle) && cle !in s.alias && resultat[cle] == null) {
                resultat[cle] = VueEpisode(cle, false, ms, null, null)
            }
        }
        // Insertion order is kept: finished listens, then the current episode, then other
        // positions.
        return resultat
    }

    // ─────────────────────────────── Qui l'emporte ───────────────────────────────

    /** La position du registre, seulement si l'épisode est effectivement en cours. */
    private fun effective(registre: EpisodeRegistre): Long? =
        if (ReglesPodcasts.etatEffectif(registre) == ReglesPodcasts.Etat.EN_COURS) registre.posMs else null

    /** Pose l'état écouté / non écouté daté de [dateMs], en effaçant la position. */
    private fun decider(registre: EpisodeRegistre, ecoute: Boolean, dateMs: Long): EpisodeRegistre =
        registre.copy(ecoute = ecoute, ecouteMaj = dateMs, posMs = null, dureeMs = null, posMaj = dateMs, appareil = null)

    /**
     * Pose la position de [vue], ou l'efface si elle n'en a pas ; la mise à jour est datée au plus tôt
     * juste après la précédente.
     */
    private fun positionner(registre: EpisodeRegistre, vue: VueEpisode?, appareil: String, dateMs: Long): EpisodeRegistre =
        registre.copy(
            posMs = vue?.posMs, dureeMs = vue?.dureeMs, posMaj = max(dateMs, registre.posMaj + 1),
            appareil = if (vue?.posMs != null) appareil else null,
        )

    /**
     * Épisode observé ↔ registre existant → registre résultant.
     *
     * Une création se date des instants d'adoption (au moins 1), une modification de [maintenantMs].
     * null = pas de registre et rien d'utile à créer.
     */
    fun episodeObserve(
        ref: String, cle: String, locale: VueEpisode?, reg: EpisodeRegistre?,
        appareil: String, maintenantMs: Long, adoptionEcouteMs: Long, adoptionPositionMs: Long,
        titre: String? = null,
    ): EpisodeRegistre? {
        val ecoute = locale?.ecoute == true
        // The view itself, only when it is not listened and has a position; null otherwise.
        val position = locale?.takeIf { !it.ecoute }?.posMs?.let { locale }
        if (reg == null) {
            if (!ecoute && position == null) return null  // jamais de registre vide
            val creation = EpisodeRegistre(emission = ref, episode = cle, titre = titre?.take(200))
            // Creation dates are at least 1, even if an adoption instant is 0 or negative.
            return if (ecoute) decider(creation, ecoute = true, dateMs = maxOf(1L, adoptionEcouteMs))
            else positionner(creation, position, appareil, dateMs = maxOf(1L, adoptionPositionMs))
        }
        // Le titre n'est ajouté qu'à un registre qui n'en a pas encore.
        val portant = if (titre != null && reg.titre.isNullOrEmpty()) reg.copy(titre = titre.take(200)) else reg
        // Here position can only be non-null when the episode is no longer listened. decider
        // clears the position, and positionner restores the observed one at the same instant.
        if (portant.ecoute != ecoute) {
            val base = decider(portant, ecoute, maintenantMs)
            return if (position != null) positionner(base, position, appareil, maintenantMs) else base
        }
        // Only a position the registry counts as in progress is compared, so an observed position
        // that differs from it is always rewritten.
        if (!ecoute && effective(portant) != position?.posMs) {
            // The date never goes backwards: with posMaj 5000 and maintenantMs 4000, the update
            // is dated 5001.
            return positionner(portant, position, appareil, maintenantMs)
        }
        return portant
    }

    // ─────────────────────────────── Observé → éléments ───────────────────────────────

    /**
     * Les réglages d'une émission suivie, tels qu'envoyés. L'`id` n'est joint que pour une émission
     * du catalogue dont l'identifiant est valide.
     */
    fun reglages(s: SuiviEmission, e: Emission): JsonObject = buildJsonObject {
        put("flux", e.flux)
        put("titre", e.nom.take(200))
        // Local creations never send an id, even one that would pass idValide.
        if (!EmissionsPerso.estPerso(e.id) && Synchro.idValide(e.id)) put("id", e.id)
        put("mode", s.mode.code)
        // A negative "depuis" is sent as 0.
        put("depuis", max(0L, s.depuis))
        put("priorite", if (s.prioritaire) 1 else 0)
        // The skip at start is kept within 0 to 120 seconds.
        put("saut_debut_s", s.sautDebutS.coerceIn(0, 120))
        // Sent as a percentage: a speed of 1.25 gives 125.
        put("vitesse_pct", Math.round(VitessesEmission.regler(s.vitesse) * 100).toInt())
    }

    /**
     * Émission suivie + élément précédent → élément à écrire.
     *
     * Les réglages et le curseur `passe_jusqua` ont chacun leur date de mise à jour, qui ne change que
     * si la valeur change. Si rien ne change, l'ancien élément est rendu tel quel.
     */
    fun elementSuivie(s: SuiviEmission, e: Emission, ancien: ElementPodcast?, maintenantMs: Long, decalageMs: Long): ElementPodcast {
        // Sans identifiant courant, on reprend celui d'un élément précédent encore vivant.
        val reglages = this.reglages(s, e).let { courants ->
            if (courants.containsKey("id") || ancien == null || ancien.supprime) courants
            else {
                // The previous id is taken only from an element that is not deleted.
                val idPrecedent = ancien.donnees["id"]
                if (idPrecedent == null) courants
                else buildJsonObject {
                    // Current settings are copied first, then the previous id is added.
                    for ((k, v) in courants) put(k, v)
                    put("id", idPrecedent)
                }
            }
        }
        val passe = max(0L, s.passeJusqua)
        if (ancien == null || ancien.supprime) {
            // Un premier suivi se date de son « depuis » (en secondes, décalé) ; une reprise après
            // suppression, ou un « depuis » inconnu, se date de maintenant.
            val epoque = if (ancien != null || s.depuis <= 0L) maintenantMs else s.depuis * 1000 + decalageMs
            // For example, depuis 1000 s with a 500 ms offset gives 1 000 500 ms for both dates.
            return elementSuiviFait(reglages, reglagesMaj = epoque, curseurMaj = epoque, passeJusqua = passe)
        }
        val d = ancien.donnees
        val quandReglages = SuivieRegistre.reglagesMaj(d)
        val quandCurseur = SuivieRegistre.curseurMaj(d)
        // Each date is kept as long as its own value is unchanged, so a cursor change does not
        // re-date the settings.
        val pretReglages = if (SuivieRegistre.memesReglages(d, reglages)) quandReglages else maintenantMs
        val pretCurseur = if (SuivieRegistre.passeJusqua(d) == passe) quandCurseur else maintenantMs
        val nouveau = elementSuiviFait(reglages, pretReglages, pretCurseur, passe)
        // Returning the same instance when the data is equal lets callers see that nothing needs
        // writing.
        return if (nouveau.donnees == d) ancien else nouveau
    }

    /**
     * Settings keys come first, then both dates and the cursor; the element's date is derived from
     * this data.
     */
    private fun elementSuiviFait(
        reglages: JsonObject, reglagesMaj: Long, curseurMaj: Long, passeJusqua: Long,
    ): ElementPodcast {
        val json = buildJsonObject {
            for ((k, v) in reglages) put(k, v)
            put("reglages_maj", reglagesMaj)
            put("passe_jusqua", passeJusqua)
            put("curseur_maj", curseurMaj)
        }
        val maj = ReglesPodcasts.majDonnees("emission_suivie", json)
        return ElementPodcast(maj, supprime = false, donnees = json)
    }

    /** Émission quittée → élément supprimé. */
    fun tombe(maintenantMs: Long): ElementPodcast = ElementPodcast(maintenantMs, supprime = true)

    /**
     * Une entrée de file relayable au serveur, ou null si son émission n'a pas de référence, si sa clé
     * ne peut pas quitter l'appareil, ou si la référence n'est pas un ASCII court sans espace.
     */
    fun entreeRelayable(x: EntreeFile, refDe: (String) -> String?): JsonObject? {
        val emission = refDe(x.emission) ?: return null
        val episode = x.cle.takeIf(::cleSure) ?: return null
        // The reference is checked only after the key, so an unsafe key is rejected whatever the
        // reference.
        if (!ReglesPodcasts.asciiSansEspace(emission, 300)) return null
        return buildJsonObject {
            put("emission", emission)
            put("episode", episode)
            if (x.titre.isNotBlank()) put("titre", x.titre.take(120))
        }
    }

    /** Les entrées relayables de la file, 100 au plus. */
    fun entreesFile(file: List<EntreeFile>, refDe: (String) -> String?): List<JsonObject> =
        file.mapNotNull { entreeRelayable(it, refDe) }.take(100)

    /** La file observée → l'élément « file » à écrire, ou null si rien ne change. */
    fun elementFile(entrees: List<JsonObject>, ancien: ElementPodcast?, maintenantMs: Long, suivies: Set<String>): ElementPodcast? {
        // A deleted or absent element starts from an empty file.
        val file = ancien?.takeIf { !it.supprime }?.let { FileRegistre.depuis(it.donnees) } ?: FileRegistre()
        val registre = file.entrees.associateBy { it.cle }.toMutableMap()
        // Les clés des entrées observées, dans l'ordre de la file locale.
        val prioriteDe = entrees.map { ReglesPodcasts.cleElementEpisode(it.texte("emission").orEmpty(), it.texte("episode").orEmpty()) }
        val suivieVue = ReglesPodcasts.fileOrdonnee(file).filter { it.emission in suivies }.map { it.cle }
        var modifie = false
        for (e in entrees) {
            val emission = e.texte("emission").orEmpty()
            val episode = e.texte("episode").orEmpty()
            val cle = ReglesPodcasts.cleElementEpisode(emission, episode)
            val actuelle = registre[cle]
            // An entry already present keeps its date; only new or previously removed entries are
            // re-dated.
            if (actuelle != null && actuelle.present) continue
            registre[cle] = EntreeRelayee(emission, episode, e.texte("titre"), maintenantMs, true)
            modifie = true
        }
        // Les entrées d'émissions suivies absentes de la file observée sont marquées retirées.
        for (cle in suivieVue) {
            if (cle !in prioriteDe) {
                // The entry is kept, marked not present, rather than removed from the registry.
                registre[cle] = registre.getValue(cle).copy(maj = maintenantMs, present = false)
                modifie = true
            }
        }
        val avant = ReglesPodcasts.normaliserFile(registre, file.ordre, file.ordreMaj)
        val ordonnee = ReglesPodcasts.fileOrdonnee(avant)
        val suivieAvant = ordonnee.filter { it.emission in suivies }.map { it.cle }
        var ordre = file.ordre
        var ordreMaj = file.ordreMaj
        // L'ordre local des émissions suivies passe devant les autres entrées.
        if (suivieAvant != prioriteDe) {
            val autres = ordonnee.filter { it.emission !in suivies }.map { it.cle }
            ordre = prioriteDe + autres
            ordreMaj = maintenantMs
            modifie = true
        }
        // null means nothing changed, so nothing is written.
        if (!modifie) return null
        // Normalised again with the order that may have just changed.
        val alias = ReglesPodcasts.normaliserFile(registre, ordre, ordreMaj)
        return ElementPodcast(ReglesPodcasts.majFile(alias), supprime = false, donnees = alias.json())
    }
}
