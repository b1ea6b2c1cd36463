package fr.talraria.aceradios.coeur

import java.net.URLEncoder
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Décodage des réponses de l’API du site. Pur Kotlin : ni réseau ni Android
 * ici, ces fonctions ne reçoivent que le JSON brut.
 */
object ApiSite {
    /// Chemins relatifs de l’API du site.
    const val MOI = ""
    const val ENROLEMENT = "/api/v1/enroler.php"
    const val SIGNALEMENTS = "/api/v1/signalement.php"
    const val CATALOGUE = "/api/v1/catalogue.php"
    const val TITRES = "/api/v1/titres.php"
    const val TITRES_RACINE = "/titres.php"
    const val ECOUTER = "/ecouter.php"

    /** HTTPS exigé, sauf http local ; null si l’adresse est refusée. */
    fun normaliserBase(saisie: String, httpLocal: Boolean = false): String? {
        val url = saisie.trim().trimEnd(*charArrayOf())
            .let { if ("://" in it) it else "https://$it" }
        if (httpLocal && estHttpLocal(url)) {
            return url.takeIf { '?' !in it && '#' !in it && '@' !in it }
        }
        // Ni requête ni fragment après « https:// »
        return url.urlHttpsSure()?.takeIf { '?' !in it.substring(8) && '#' !in it.substring(8) }
    }

    /** http n'est toléré que vers une machine locale de développement. */
    fun estHttpLocal(url: String): Boolean =
        Regex("""^http://(10\.0\.2\.2|127\.0\.0\.1|localhost)(:[0-9]{1,5})?(/.*)?$""")
            .matches(url)

    /** Encodage de formulaire (UTF-8). */
    fun encoder(v: String): String = URLEncoder.encode(v, "UTF-8")

    private fun instant(v: String?): Instant? =
        v?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?: v?.toLongOrNull()?.let(Instant::ofEpochSecond)

    private fun titreAffiche(o: JsonObject?): TitreAffiche? {
        // Titre nettoyé ; sans titre, rien à afficher.
        val titre = Nettoyage.texte(texte(o, "titre"))
        if (titre.isEmpty()) return null
        return TitreAffiche(
            artiste = Nettoyage.texte(texte(o, "artiste")),
            titre = titre,
            debut = instant(texte(o, "debut")),
            pochette = texte(o, "pochette").urlHttpsSure(),
            musicbrainz = Morceaux.lireSite(objet(o?.get("musicbrainz"))),
            fin = instant(texte(o, "")),
            code = CodesTitres.code(texte(o, "code"))
        )
    }

    /** État d’une station ; null si la réponse est illisible ou sans station. */
    fun titres(texte: String): TitresStation? {
        val o = objet(analyser(texte)) ?: return null
        val station = texte(o, "station") ?: return null
        return TitresStation(
            station = station,
            // Drapeau de modération
            signaleeMuette = booleen(o, "signalee_muette"),
            enCours = titreAffiche(objet(o["en_cours"])),
            historique = liste(o["historique"]).orEmpty()
                .mapNotNull { titreAffiche(objet(it)) }.take(200),
            maj = instant(texte(o, "")),
            origine = texte(o, "origine"),
            lecture = texte(o, "lecture")
        )
    }

    /** Réponse d’enrôlement ; null sans jeton valide. */
    fun enrolement(texte: String): Enrolement? {
        val o = objet(analyser(texte)) ?: return null
        val jeton = texte(o, "jeton")?.takeIf { Regex("").matches(it) }
            ?: return null
        return Enrolement(
            appareil = entier(o, "appareil") ?: 0,
            jeton = jeton,
            nom = texte(o, ""),
            droits = liste(o["droits"]).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        )
    }

    /** État de l’appareil ; null si la réponse n'est pas un objet JSON. */
    fun moi(texte: String): Moi? {
        val o = objet(analyser(texte)) ?: return null
        return Moi(
            appareil = entier(o, "appareil"),
            nom = texte(o, ""),
            droits = liste(o["droits"]).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content },
            versionMinAndroid = texte(objet(o["version_min_client"]), "android"),
            abonnement = Abonnement.lire(objet(o["abonnement"]))
        )
    }

    /** Enveloppe d’erreur ; null sans code d’erreur. */
    fun erreur(texte: String?): Erreur? {
        val o = objet(texte?.let(::analyser)) ?: return null
        val code = texte(o, "erreur") ?: return null
        return Erreur(code, texte(o, "message"))
    }

    /**
     * Flux servi pour une radio du catalogue. Null si l'URL n'est pas du
     * HTTPS sûr.
     */
    fun flux(texte: String): FluxEcoute? {
        val o = objet(analyser(texte))
        val url = texte(o, "url").urlHttpsSure() ?: return null
        return FluxEcoute(url, Referer.valide(texte(o, "referer")))
    }

    /** Code saisi : 10 lettres ou chiffres, espaces et tirets ignorés ; sinon null. */
    fun normaliserCode(saisie: String): String? =
        saisie.uppercase().filter { it != ' ' && it != '-' }
            .takeIf { c -> c.length == 10 && c.all { it in 'A'..'Z' || it in '0'..'9' } }

    /** Nom nettoyé, coupé à 60 caractères ; null si vide. */
    fun normaliserNom(saisie: String): String? =
        Nettoyage.texte(saisie).take(60).trim().takeIf(String::isNotEmpty)

    /**
     * Comparaison de versions composante par composante (non numérique ou
     * absente = 0) : négatif si [a] précède [b], positif si elle la suit,
     * 0 si elles sont égales.
     */
    fun comparerVersions(a: String, b: String): Int {
        val x = a.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val y = b.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val k = (x.getOrElse(i) { 0 }) - (y.getOrElse(i) { 0 })
            if (k != 0) return k
        }
        return 0
    }

    /** État de l’appareil connu du site. */
    data class Moi(
        val appareil: Long?,
        val nom: String?,
        val droits: List<String>,
        val versionMinAndroid: String?,
        val abonnement: Abonnement? = null
    )

    /** Résultat d'enrôlement : jeton et ce que le site en connaît. */
    data class Enrolement(
        val appareil: Long,
        val jeton: String,
        val nom: String?,
        val droits: List<String>
    )

    /**
     * Morceau en cours ou passé. [code] = clé de localisation lue via
     * CodesTitres.
     */
    data class TitreAffiche(
        val artiste: String,
        val titre: String,
        val debut: Instant?,
        val pochette: String?,
        val musicbrainz: InfosMorceau? = null,
        /** Fin annoncée du morceau. */
        val fin: Instant? = null,
        val code: String? = null
    ) {
        /**
         * Titre remplacé par le message « non communiqué » de la station.
         */
        val nonCommunique: Boolean get() = code != null && titre == "Titre non communiqué par la station"
    }

    /**
     * Réponse titres pour UNE station. [signaleeMuette] reflète le drapeau
     * de modération du serveur.
     */
    data class TitresStation(
        val station: String,
        val signaleeMuette: Boolean = false,
        val enCours: TitreAffiche?,
        val historique: List<TitreAffiche>,
        val maj: Instant?,
        val origine: String?,
        /** "impossible" = la station refuse la lecture. */
        val lecture: String?
    ) {
        /** Moment de la prochaine lecture, calculé par [Sobriete]. */
        fun prochaineLecture(maintenant: Long, facteur: Int = 1): Long =
            Sobriete.prochaineLecture(
                maintenant = maintenant,
                fin = enCours?.fin?.epochSecond,
                debut = enCours?.debut?.epochSecond,
                dureeS = enCours?.musicbrainz?.dureeS?.toLong(),
                titre = enCours != null,
                impossible = lecture == "impossible",
                facteur = facteur
            )
    }

    /** Enveloppe d’erreur : code et message éventuel. */
    data class Erreur(val code: String, val message: String?)

    /**
     * Flux servi pour une radio du catalogue. [referer] est déjà validé via
     * [Referer.valide] ; null = aucun Referer à envoyer au flux.
     */
    data class FluxEcoute(val url: String, val referer: String? = null)
}
