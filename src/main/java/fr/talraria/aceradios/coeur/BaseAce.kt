package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Base communautaire des morceaux reconnus : corps JSON et lecture des réponses pour la
 * reconnaissance par empreinte sonore, l'apprentissage, les pochettes et leurs signalements.
 * Aucune dépendance Android : testable.
 */
object BaseAce {

    const val EMPREINTES = "/api/v1/empreintes.php"
    const val RECONNAITRE = "/api/v1/reconnaitre.php"
    const val POCHETTES = "/api/v1/pochettes.php"
    const val SIGNALEMENT = "/api/v1/pochettes-signalement.php"

    /** Durée (s) de la fenêtre d'empreinte envoyée à `reconnaitre`. */
    const val DUREE_RECONNAISSANCE_S = 10

    /** Durée (s) de la fenêtre d'empreinte envoyée à l'apprentissage. */
    const val DUREE_APPRENTISSAGE_S = 20

    /** Droits qui autorisent `reconnaitre`. */
    val DROITS_RECONNAITRE = listOf("titres", "reconnaitre", "audd")

    /** Méthodes d'identification considérées comme fiables. */
    val METHODES_FIABLES = setOf(Methode.API, Methode.ICY, Methode.ID3)

    /** L'utilisateur dispose-t-il d'un des [DROITS_RECONNAITRE] ? */
    fun peutReconnaitre(droits: Collection<String>): Boolean = droits.any { it in DROITS_RECONNAITRE }

    /** Sources de pochette partageables avec la base (voir [partageable]). */
    val SOURCES_POCHETTE = setOf("caa", "radio", "id3", "youtube", "ddg", "choisie")

    /** Forme d'un MBID MusicBrainz (UUID en minuscules). */
    private val MBID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /**
     * Corps JSON de `reconnaitre.php` (algo 1, au plus 2000 empreintes, durée bornée à 3–15 s).
     * @param station contexte de radio, omis si null.
     */
    fun corpsReconnaitre(e: List<Empreinte>, dureeS: Double, station: String?): String {
        val payload = JsonObject(buildMap {
            put("v", JsonPrimitive(1))
            put("algo", JsonPrimitive(1))
            if (station != null) put("station", JsonPrimitive(station))
            // Math.round returns a Long before the clamp. For example, 9.6 s gives 10, 20 s gives
            // 15 and 1 s gives 3.
            put("duree", JsonPrimitive(Math.round(dureeS).toInt().coerceIn(3, 15)))
            // Fingerprints beyond the first 2000 are dropped without notice before encoding.
            put("empreintes", JsonPrimitive(Empreintes.encoder(e.take(2000))))
        })
        return payload.toString()
    }

    /**
     * Transforme la réponse HTTP de `reconnaitre.php` en [ResultatAudD]. Le titre reconnu passe
     * par [Nettoyage] comme un titre annoncé par la radio.
     * @param nomStation nom de la radio, transmis au nettoyage du titre.
     */
    fun lireReconnaitre(code: Int, texte: String, nomStation: String): ResultatAudD = when (code) {
        200 -> {
            // A body that is not a JSON object is treated as unrecognised, not as an error.
            val racine = objet(analyser(texte)) ?: return ResultatAudD.Inconnu
            when {
                // Une publicité n'est retenue que si aucun morceau n'est renvoyé.
                objet(racine["morceau"]) == null && objet(racine["publicite"]) != null -> {
                    // The condition above guarantees that "publicite" is an object here.
                    val pub = objet(racine["publicite"])!!
                    val id = entier(pub, "id")
                    // An ad without an id is treated as unknown, not as an ad.
                    if (id != null) ResultatAudD.Publicite(
                        id,
                        (entier(pub, "duree") ?: 0L).toInt(),
                        (entier(racine, "position") ?: 0L).toInt(),
                    ) else ResultatAudD.Inconnu
                }
                else -> {
                    val m = objet(racine["morceau"]) ?: return ResultatAudD.Inconnu
                    val pochette = lirePochetteObjet(objet(m["pochette"]))
                    val titre = Nettoyage.titre(
                        texte(m, "artiste"),
                        texte(m, "titre"),
                        nomStation,
                        pochette = pochette?.url,
                    ) ?: return ResultatAudD.Inconnu
                    // A missing position defaults to -1, which falls outside 0..3600, so both a
                    // missing and an out-of-range position become null.
                    ResultatAudD.Reconnu(titre, (entier(racine, "position") ?: -1L).toInt().takeIf { it in 0..3600 })
                }
            }
        }
        // 404 means no match, not a server failure.
        404 -> ResultatAudD.Inconnu
        else -> ResultatAudD.Erreur(code, "Base acé indisponible ($code).", false)
    }

    /**
     * Corps JSON d'apprentissage (algo 1, au plus 4000 empreintes, durée bornée à 5–30 s).
     * [position] n'est envoyée que si elle est dans 0..3600.
     */
    fun corpsApprendre(t: Titre, methode: Methode, e: List<Empreinte>, dureeS: Double, station: String?, position: Int?): String {
        val payload = JsonObject(buildMap {
            put("v", JsonPrimitive(1))
            put("algo", JsonPrimitive(1))
            // take(200) cuts by UTF-16 units and can split a surrogate pair.
            put("artiste", JsonPrimitive(t.artiste.take(200)))
            put("titre", JsonPrimitive(t.titre.take(200)))
            put("methode", JsonPrimitive(methode.code))
            if (station != null) put("station", JsonPrimitive(station))
            // A position outside 0..3600 is omitted rather than clamped.
            if (position != null && position in 0..3600) put("position", JsonPrimitive(position))
            put("duree", JsonPrimitive(Math.round(dureeS).toInt().coerceIn(5, 30)))
            // Fingerprints beyond the first 4000 are dropped without notice.
            put("empreintes", JsonPrimitive(Empreintes.encoder(e.take(4000))))
        })
        return payload.toString()
    }

    /**
     * Issue d'un envoi : 201 nouveau, 200 déjà couvert. On ne rejoue que les pannes transitoires
     * (429, 5xx, réseau code 0) ; tout autre code est un refus définitif.
     */
    fun lireApprendre(code: Int, texte: String): ResultatApprentissage {
        val racine = objet(analyser(texte))
        return when {
            code == 201 -> ResultatApprentissage.Fait(true, null)
            // A 200 without "raison" is reported as "deja_couvert".
            code == 200 -> ResultatApprentissage.Fait(false, texte(racine, "raison") ?: "deja_couvert")
            // 201 and 200 are tested first. Only code 0, 429 and 5xx are retried; any other 4xx is
            // a final refusal.
            code == 0 || code == 429 || code >= 500 -> ResultatApprentissage.AReessayer(code)
            else -> ResultatApprentissage.Refuse(texte(racine, "erreur") ?: "http_$code")
        }
    }

    /** URL de lecture de `pochettes.php` pour un couple artiste/titre. */
    fun urlPochette(base: String, artiste: String, titre: String): String =
        "$base$POCHETTES?artiste=${ApiSite.encoder(artiste)}&titre=${ApiSite.encoder(titre)}"

    /** Lit la pochette de la réponse de `pochettes.php` (`null` si absente ou URL non sûre). */
    fun lirePochette(texte: String): PochetteBase? = lirePochetteObjet(objet(objet(analyser(texte))?.get("pochette")))

    private fun lirePochetteObjet(p: JsonObject?): PochetteBase? {
        // Without an accepted HTTPS URL the whole cover is null, even when valid MBIDs are
        // present.
        val url = urlHttpsSure(texte(p, "url")) ?: return null
        val source = texte(p, "source")
        val rawRecording = texte(p, "mbid_recording")
        val rawRelease = texte(p, "mbid_release_group")
        // MBIDs that don't match the lowercase UUID form become null instead of rejecting the
        // cover.
        return PochetteBase(
            url,
            source,
            rawRecording?.takeIf { it.matches(MBID) },
            rawRelease?.takeIf { it.matches(MBID) },
        )
    }

    // --- Pochettes exclues ------------------------------------------------------

    /** Clés (URL ou MBID) des pochettes exclues ; tout élément qui n'est pas une chaîne est ignoré. */
    fun lireExclues(texte: String): List<String> =
        (liste(objet(analyser(texte))?.get("exclues")) ?: emptyList())
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

    /** La pochette [url] est-elle exclue, par son URL ou par l'un de ses MBID ? */
    fun exclue(url: String?, exclues: List<String>): Boolean {
        if (url == null || exclues.isEmpty()) return false
        // An exact URL match is checked before MBID extraction from the URL.
        if (url in exclues) return true
        val (release, releaseGroup) = ExclusionsPochettes.mbids(url)
        return (release != null && release in exclues) || (releaseGroup != null && releaseGroup in exclues)
    }

    /**
     * Corps JSON du signalement d'une pochette. [url] n'y figure que si [Adresses.httpsPublique]
     * l'accepte ; les MBID sont tirés de l'URL par [ExclusionsPochettes].
     */
    fun corpsSignalement(artiste: String, titre: String, url: String?, motif: MotifPochette): String {
        // The MBIDs are taken from the raw URL, so they are still sent when httpsPublique rejects
        // the URL itself.
        val (release, releaseGroup) = ExclusionsPochettes.mbids(url)
        return JsonObject(buildMap {
            put("v", JsonPrimitive(1))
            put("artiste", JsonPrimitive(artiste.take(200)))
            put("titre", JsonPrimitive(titre.take(200)))
            Adresses.httpsPublique(url)?.let { put("url", JsonPrimitive(it)) }
            release?.let { put("mbid_release", JsonPrimitive(it)) }
            releaseGroup?.let { put("mbid_release_group", JsonPrimitive(it)) }
            put("motif", JsonPrimitive(motif.code))
        }).toString()
    }

    /** Réponse du signalement : [retire] ⇒ la pochette est retirée. */
    data class ResultatSignalement(val retire: Boolean, val signalements: Int)

    /** `null` si le code n'est pas 200 ou si la réponse n'est pas un objet JSON. */
    fun lireSignalement(code: Int, texte: String): ResultatSignalement? {
        if (code != 200) return null
        val racine = objet(analyser(texte)) ?: return null
        /**
         * Both a JSON boolean true and the string "true" count as removed. Anything else,
         * including a missing key, means not removed.
         */
        val retire = (racine["retire"] as? JsonPrimitive)?.content == "true"
        /**
         * A missing or non-integer count reads as 0.
         */
        val signalements = entier(racine, "signalements")?.toInt() ?: 0
        return ResultatSignalement(retire, signalements)
    }

    /**
     * La pochette est-elle partageable vers la base ? La source doit être dans
     * [SOURCES_POCHETTE] ; sans URL, seule `caa` l'est ; avec une URL, celle-ci doit être publique.
     */
    fun partageable(source: String, url: String?): Boolean {
        if (source !in SOURCES_POCHETTE) return false
        if (url == null) return source == "caa"
        return Synchro.urlPublique(url)
    }

    /** Corps JSON d'enrichissement de pochette ; les MBID mal formés sont omis. */
    fun corpsPochette(
        artiste: String,
        titre: String,
        source: String,
        url: String?,
        mbidReleaseGroup: String? = null,
        mbidRecording: String? = null,
    ): String {
        // An uppercase or malformed MBID is omitted, not normalised.
        val mrg = mbidReleaseGroup?.takeIf { it.matches(MBID) }
        val mr = mbidRecording?.takeIf { it.matches(MBID) }
        return JsonObject(buildMap {
            put("v", JsonPrimitive(1))
            put("artiste", JsonPrimitive(artiste.take(200)))
            put("titre", JsonPrimitive(titre.take(200)))
            put("source", JsonPrimitive(source))
            if (url != null) put("url", JsonPrimitive(url))
            mrg?.let { put("mbid_release_group", JsonPrimitive(it)) }
            mr?.let { put("mbid_recording", JsonPrimitive(it)) }
        }).toString()
    }

    // --- Apprentissage ----------------------------------------------------------

    /**
     * Le titre vaut-il d'être appris ? Refusé si l'artiste ou le titre est vide, s'ils sont
     * identiques, si l'un est générique ([GENERIQUE]) ou contient le nom de la station.
     */
    fun apprenable(t: Titre?, nomStation: String): Boolean {
        if (t == null) return false
        val artiste = normal(t.artiste)
        val nom = normal(t.titre)
        // The comparison is made after normalisation, so "Radio X" and "radio-x" count as
        // identical.
        if (artiste.isEmpty() || nom.isEmpty() || artiste == nom) return false
        if (GENERIQUE.matches(artiste) || GENERIQUE.matches(nom)) return false
        val station = normal(nomStation)
        // The empty check is needed because every string contains "", so an empty station name
        // would reject every title.
        if (station.isNotEmpty() && (artiste.contains(station) || nom.contains(station))) return false
        return true
    }

    /**
     * Date (epoch s) de la capture à programmer pour apprendre [t], ou `null` si c'est trop tard.
     * Créneau connu d'au moins 60 s : vers le milieu du morceau, si la capture finit au moins 5 s
     * avant la fin ; sinon 60 s après le début, au plus 150 s après. Jamais avant
     * [maintenant] + 2 s ni avant [accrocheFin] + 3 s.
     */
    fun quandApprendre(t: Titre, maintenant: Long, accrocheFin: Long = 0L): Long? {
        val debut = t.debut ?: maintenant
        val fin = t.fin
        val marge = 2L
        // The capture never starts before now + 2 s, nor within 3 s of the end of the previous
        // capture (accrocheFin).
        val minimum = maxOf(maintenant + marge, accrocheFin + 3)
        return if (fin != null && fin - debut >= 60) {
            // Subtracting 10 s, half of the 20 s learning window, centres the capture on the
            // midpoint. For example, debut=1000 and fin=1240 give 1110, so the capture runs
            // 1110–1130 around 1120.
            val milieu = debut + (fin - debut) / 2 - 10
            val cible = maxOf(milieu, minimum)
            // The capture must end at least 5 s before fin, or nothing is scheduled. In the
            // example, 1110+20=1130 ≤ 1235, so 1110 is kept.
            if (cible + DUREE_APPRENTISSAGE_S <= fin - 5) cible else null
        } else {
            val cible = maxOf(debut + 60, minimum)
            // With no end, or a slot under 60 s, the limit is 150 s after the start. For
            // debut=1000 and maintenant=1100, the result is 1102. For maintenant=1200 it would be
            // 1202, which is 202 s after the start, so null.
            if (cible - debut <= 150) cible else null
        }
    }

    // --- Normalisation ----------------------------------------------------------

    /**
     * Minuscules sans diacritiques ([Recherche.normaliser]), tout non-alphanumérique remplacé par
     * un espace, espaces réduits et rognés.
     */
    private fun normal(s: String): String =
        Recherche.normaliser(s).replace(Regex("[^a-z0-9]+"), " ").trim().replace(Regex(" +"), " ")

    /** Indicatifs / placeholders / modèles de titre que le flux renvoie quand il n'a rien à dire. */
    private val GENERIQUE = Regex(
        "^(inconnu|unknown|artiste inconnu|titre inconnu|unknown artist|unknown title" +
            "|various|various artists|divers|n a|na|null|none" +
            "|jingle|jingles|pub|pubs|publicite|publicites|advert|advertisement|commercial" +
            "|flash|flash info|flash infos|info|infos|journal|meteo|trafic" +
            "|direct|en direct|live|on air|onair|radio|webradio|station" +
            "|habillage|a suivre|prochainement|programme|emission|ad|\\d+( \\d+)?)$",
    )
}
