package fr.talraria.aceradios.reseau

import fr.talraria.aceradios.coeur.Abonnement
import fr.talraria.aceradios.coeur.ApiSite
import fr.talraria.aceradios.coeur.CleAudd
import fr.talraria.aceradios.coeur.ConfirmationLiaison
import fr.talraria.aceradios.coeur.EnrolementCode
import fr.talraria.aceradios.coeur.EnrolementCompte
import fr.talraria.aceradios.coeur.InfosMorceau
import fr.talraria.aceradios.coeur.IssueApercu
import fr.talraria.aceradios.coeur.IssueEnrolement
import fr.talraria.aceradios.coeur.IssueEnrolementCode
import fr.talraria.aceradios.coeur.IssueLiaison
import fr.talraria.aceradios.coeur.LiaisonAppareil
import fr.talraria.aceradios.coeur.LimitesSite
import fr.talraria.aceradios.coeur.MessagesSite
import fr.talraria.aceradios.coeur.MorceauAEnrichir
import fr.talraria.aceradios.coeur.Morceaux
import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.Referer
import fr.talraria.aceradios.coeur.Remontee
import fr.talraria.aceradios.coeur.ReponseHttp
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.TitresTechniques
import fr.talraria.aceradios.donnees.Appareil
import fr.talraria.aceradios.donnees.Reglages

import java.io.File
import java.time.LocalDate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Le client HTTP du site configuré.
 *
 * On ne contacte QUE le site configuré, et le jeton n'est envoyé QU'à lui.
 *
 * [appareil] fournit le jeton **du site courant**.
 *
 * [cache] : quand il est fourni, les lectures publiques passent par lui.
 * Sans lui, un GET direct est fait.
 */
class ClientSite(
    private val reglages: Reglages,
    private val appareil: Appareil,
    private val cache: CacheHttp? = null
) {
    val base: String get() = reglages.base.value

    private val version = "2026.12.01.3".removeSuffix("-debug")

    /**
     * Le verdict du site sur cet appareil (null tant que [moi] ne l'a pas lu).
     */
    private val _abonnement = MutableStateFlow<Abonnement?>(null)
    val abonnement: StateFlow<Abonnement?> = _abonnement

    private fun echec(code: Int, corps: String): Resultat.Echec {
        val echec = MessagesSite.echec(code, corps)
        return Resultat.Echec(echec.code, echec.message)
    }

    fun jeton(): String? = appareil.jetonPour(base)

    /**
     * GET brut vers le site configuré. Le jeton part SEULEMENT si [avecJeton],
     * et c'est celui du site actuel.
     */
    suspend fun get(
        url: String,
        etag: String? = null,
        avecJeton: Boolean = false,
        accepte: String = "application/json"
    ): Reponse {
        // The URL must start with the configured base, or no request is made and code 0 comes
        // back. This is what keeps the token from ever leaving for another host.
        if (!url.startsWith(base)) return Reponse(0, "")
        // A token was asked for but none exists for this site: the call answers 401 locally, with
        // no network call.
        val jeton = if (avecJeton) jeton() ?: return Reponse(401, "") else null
        return Http.get(url, etag, jeton, accepte)
    }

    /**
     * Une lecture publique à travers le cache, s'il existe. Le jeton ne
     * part JAMAIS ici.
     */
    suspend fun lirePublic(
        url: String,
        titreEnCours: Boolean = false,
        fraicheMinS: Long = 0,
        fraicheMaxS: Long? = null,
        jamaisPerimee: Boolean = false,
        revalider: Boolean = false
    ): Reponse {
        // Same base check as in get. With no cache the GET goes straight out; in both paths no
        // token is sent.
        if (!url.startsWith(base)) return Reponse(0, "")
        val cache = cache ?: return Http.get(url)
        return cache.get(
            url,
            titreEnCours,
            fraicheMinS,
            fraicheMaxS,
            jamaisPerimee = jamaisPerimee,
            revalider = revalider
        ) { etag ->
            Http.get(url, etag = etag)
        }
    }

    /**
     * The default token is read at call time for the current base. Without a token the call
     * answers 401 locally and nothing is sent.
     */
    suspend fun post(chemin: String, corps: String, jeton: String? = jeton()): Reponse {
        if (jeton == null) return Reponse(401, "")
        return Http.postJson(base + chemin, corps, jeton)
    }

    /**
     * Télécharge un chemin du site vers un fichier, borné à [max] octets.
     */
    suspend fun telecharger(
        chemin: String,
        cible: File,
        max: Long,
        progression: ((recu: Long, total: Long) -> Unit)? = null
    ): Boolean = Http.telecharger(base + chemin, cible, max, progression)

    /** Les titres en cours — ce que montre le lecteur. */
    suspend fun titres(id: String): Resultat<ApiSite.TitresStation> {
        var reponse = lirePublic("$base/api/v1/titres.php?id=${ApiSite.encoder(id)}", titreEnCours = true)
        // 404 sans « station_inconnue » : repli sur l'ancienne adresse.
        if (reponse.code == 404 && ApiSite.erreur(reponse.corps)?.code != "station_inconnue") {
            reponse = lirePublic("$base/titres.php?id=${ApiSite.encoder(id)}", titreEnCours = true)
        }
        val station = if (reponse.ok) ApiSite.titres(reponse.corps) else null
        // A 2xx whose body does not parse still ends as a failure, built from that response's code
        // and body.
        return station?.let { Resultat.Ok(it) } ?: echec(reponse.code, reponse.corps)
    }

    /** La playlist d'une station pour un jour. */
    suspend fun playlist(
        id: String,
        jour: LocalDate,
        aujourdhui: LocalDate
    ): PlaylistJour.Reponse? {
        val url = PlaylistJour.url(base, id, jour)
        val reponse = lirePublic(url, fraicheMinS = PlaylistJour.fraicheur(jour, aujourdhui))
        // A playlist for another station or another day is dropped. A cached or mixed-up answer
        // must not show up as the requested day.
        return if (reponse.ok) PlaylistJour.lire(reponse.corps)
            ?.takeIf { it.station == id && it.jour == jour } else null
    }

    /** Où est le flux, et avec quel Referer s'y brancher ? */
    suspend fun flux(station: Station): ApiSite.FluxEcoute? {
        // Flux stable déjà connu : on n'interroge pas le site.
        if (station.stable && station.flux != null) return fluxAvec(station, station.flux!!)
        val reponse = Http.get("$base/ecouter.php?id=${ApiSite.encoder(station.id)}&format=json")
        val depuisApi = if (reponse.ok) ApiSite.flux(reponse.corps) else null
        return depuisApi?.let { f -> fluxAvec(station, f.url, f.referer) }
            ?: (station.flux ?: station.fluxDepuisLien())?.let { fluxAvec(station, it) }
    }

    private fun fluxAvec(station: Station, url: String, referer: String? = null) =
        ApiSite.FluxEcoute(url, Referer.pourLecture(station, url, referer))

    /**
     * Rejoint le site avec un code et enregistre le jeton obtenu.
     *
     * Un échec ne touche à RIEN déjà en place.
     */
    suspend fun enroler(code: String, nom: String): Resultat<ApiSite.Enrolement> {
        // The base is captured once. The token is then saved for the site that was actually
        // called, even if the setting changes while the request is in flight.
        val base = base
        val reponse = Http.postJson("$base/api/v1/enroler.php", EnrolementCode.corps(code, nom, version))
        return when (val issue = EnrolementCode.interpreter(ReponseHttp(reponse.code, reponse.corps, reponse.retryAfter))) {
            is IssueEnrolementCode.Reussi -> {
                val e = issue.enrolement
                // The local name is kept when the site sends none.
                appareil.enregistrer(base, e.appareil, e.jeton, e.droits, e.nom ?: nom)
                Resultat.Ok(e)
            }
            is IssueEnrolementCode.Echec -> Resultat.Echec(issue.code, issue.message)
        }
    }

    /**
     * Le mode compte : rejoindre le site AVEC son compte (pseudo + mot de
     * passe). Atterrit dans la même case jeton.
     */
    suspend fun enrolerCompte(pseudo: String, motDePasse: String, nom: String): IssueEnrolement {
        val base = base
        // Empty fields are rejected before any network call. The pseudo is trimmed; the password
        // is sent exactly as typed.
        if (pseudo.isBlank() || motDePasse.isEmpty()) {
            return IssueEnrolement.Echec(0, "Saisissez le pseudo et le mot de passe.")
        }
        val reponse = Http.postJson(
            "$base/api/v1/enroler-compte.php",
            EnrolementCompte.corps(pseudo.trim(), motDePasse, nom, version)
        )
        val issue = EnrolementCompte.interpreter(ReponseHttp(reponse.code, reponse.corps, reponse.retryAfter))
        if (issue is IssueEnrolement.Reussi) {
            val e = issue.enrolement
            // Only a success writes the token. Any other outcome leaves the stored one untouched.
            appareil.enregistrer(base, e.appareil, e.jeton, e.droits, e.nom ?: nom)
        }
        return issue
    }

    /**
     * Demande une liaison au site, avec le jeton de l'appareil.
     */
    suspend fun liaison(): IssueLiaison {
        val jeton = appareil.jetonPour(base) ?: return IssueLiaison.Echec("Cet appareil n'est pas relié.")
        val reponse = Http.postJson("$base/api/v1/liaison.php", "{}", jeton)
        return LiaisonAppareil.interpreter(ReponseHttp(reponse.code, reponse.corps, reponse.retryAfter))
    }

    /** L'aperçu d'une liaison à partir de son code, sans jeton. */
    suspend fun apercuLiaison(code: String): IssueApercu {
        val reponse = Http.postJson(
            "$base/api/v1/liaison-apercu.php",
            ConfirmationLiaison.corps(code)
        )
        return ConfirmationLiaison.interpreter(ReponseHttp(reponse.code, reponse.corps, reponse.retryAfter))
    }

    /**
     * Qui suis-je pour le site, et avec quels droits.
     * Met au passage les infos locales à jour (nom, droits) et l'abonnement.
     */
    suspend fun moi(): Resultat<ApiSite.Moi> {
        val jeton = appareil.jetonPour(base)
            ?: return Resultat.Echec(401, "Cet appareil n'est pas enrôlé sur ce site.")
        // A direct GET that skips the cache, so rights and subscription are always fresh.
        val reponse = Http.get("$base/api/v1/moi.php", jeton = jeton)
        val moi = if (reponse.ok) ApiSite.moi(reponse.corps) else null
        // Local name, rights and subscription change only when the site answered and its body
        // parsed. On failure the previous subscription value stays.
        moi?.let { appareil.majInfos(it.nom, it.droits) }
        moi?.let { _abonnement.value = it.abonnement }
        return moi?.let { Resultat.Ok(it) } ?: echec(reponse.code, reponse.corps)
    }

    /**
     * Déclare la liaison rompue auprès du site où l'appareil est relié.
     * Renvoie le code HTTP (0 si on n'était pas relié).
     */
    suspend fun delier(): Int {
        // This targets the site the device is linked to, not the configured base. Unlinking still
        // works after the setting has moved to another site.
        val hote = appareil.infos.value?.base ?: return 0
        val jeton = appareil.jetonPour(hote) ?: return 0
        return Http.postJson("$hote/api/v1/delier.php", "{}", jeton).code
    }

    /** Signale une station (muette par défaut). */
    suspend fun signaler(stationId: String, motif: String = "muette"): Resultat<Unit> {
        val jeton = appareil.jetonPour(base)
            ?: return Resultat.Echec(401, "Cet appareil n'est pas enrôlé.")
        val corps = buildJsonObject {
            put("station", stationId)
            put("motif", motif)
        }.toString()
        val reponse = Http.postJson("$base/api/v1/signalement.php", corps, jeton)
        return if (reponse.ok) Resultat.Ok(Unit) else echec(reponse.code, reponse.corps)
    }

    /**
     * Signale un titre technique d'une station. Null sans jeton, sans le droit
     * `signaler`, sans corps à envoyer ou si le réseau n'a pas répondu.
     */
    suspend fun signalerTitreTechnique(stationId: String, artiste: String, titre: String): Boolean? {
        val jeton = appareil.jetonPour(base) ?: return null
        if (!CleAudd.peut(appareil.infos.value?.droits.orEmpty(), "signaler")) return null
        val corps = TitresTechniques.corpsSignalement(stationId, artiste, titre) ?: return null
        val reponse = Http.postJson("$base/api/v1/signalement.php", corps, jeton)
        // Code 0 means no answer came back, so the result is null rather than false.
        return if (reponse.code != 0) reponse.ok else null
    }

    /**
     * Envoie un morceau reconnu : true si le site l'a enregistré.
     * Sans jeton, sans le droit `titres` ou en pause ⇒ false, sans appel réseau.
     */
    suspend fun envoyerMorceau(artiste: String, titre: String, i: InfosMorceau?): Boolean {
        val jeton = appareil.jetonPour(base) ?: return false
        if (!CleAudd.peut(appareil.infos.value?.droits.orEmpty(), "titres")) return false
        val url = "/api/v1/morceaux.php"
        // While the site has asked this path to wait, no request goes out.
        if (limites.enPause(url)) return false
        val reponse = post(url, Morceaux.corps(artiste, titre, i), jeton)
        // Each answer's code and Retry-After are recorded, so the next calls can pause.
        limites.noter(url, reponse.code, reponse.retryAfter)
        return reponse.ok
    }

    /**
     * Les morceaux à enrichir, lus sur le site avec le jeton et le droit
     * `titres`. [n] est borné entre 1 et 100.
     */
    suspend fun morceauxAEnrichir(n: Int = 20): List<MorceauAEnrichir> {
        val jeton = appareil.jetonPour(base) ?: return emptyList()
        if (!CleAudd.peut(appareil.infos.value?.droits.orEmpty(), "titres")) return emptyList()
        // n is clamped: 0 becomes 1 and 500 becomes 100.
        val reponse = Http.get("$base/api/v1/morceaux-a-enrichir.php?n=${n.coerceIn(1, 100)}", jeton = jeton)
        return if (reponse.ok) Morceaux.lireAEnrichir(reponse.corps) else emptyList()
    }

    /**
     * Remonte une [Remontee] au site configuré, avec le jeton de l'appareil.
     * Null si l'appareil n'a pas de jeton pour ce site.
     */
    suspend fun remonter(r: Remontee): Reponse? {
        val jeton = appareil.jetonPour(base) ?: return null
        return Http.postJson("$base/api/v1/titres.php", r.corps().toString(), jeton)
    }

    companion object {
        /**
         * One limiter for the whole process, shared by every ClientSite, so a pause holds across
         * instances.
         */
        val limites = LimitesSite(System::currentTimeMillis)
    }
}
