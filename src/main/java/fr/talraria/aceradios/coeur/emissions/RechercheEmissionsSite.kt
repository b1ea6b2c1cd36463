package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.Adresses
import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.booleen
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte

import java.net.URLEncoder

/**
 * Recherche d'émissions sur le site webradio : [adresse] construit la requête,
 * [lire] en lit la réponse.
 */
object RechercheEmissionsSite {

    /** Chemin de l'endpoint, relatif au site webradio. */
    const val CHEMIN = "/api/v1/recherche-emissions.php"

    /** Longueur maximale du terme envoyé. */
    const val MAX = 80

    /** Longueur minimale du terme envoyé. */
    const val MIN = 2

    /** Les annuaires dont l'état est rendu, dans cet ordre. */
    private val ORDRE = listOf(
        SourceRecherche.PODCAST_INDEX,
        SourceRecherche.APPLE,
        SourceRecherche.FYYD,
        SourceRecherche.GPODDER,
    )

    /** L'adresse à demander, ou null si le terme ne peut pas être envoyé. */
    fun adresse(base: String, terme: String): String? {
        val propre = terme.trim().replace(Regex(""), " ")
        if (propre.length < MIN) return null
        return "${base.trimEnd(*charArrayOf())}$CHEMIN?q=${URLEncoder.encode(propre.take(MAX), "UTF-8")}"
    }

    /**
     * Lit la réponse, ou null si elle n'a pas la forme attendue.
     *
     * Les résultats sans identifiant ni flux sont écartés ; un flux en `http` est
     * remonté en `https`.
     */
    fun lire(corps: String): ReponseRecherche? {
        val racine = analyser(corps).objet() ?: return null
        val resultats = racine["resultats"].liste() ?: return null
        val emissions = resultats.mapNotNull { valeur ->
            val e = valeur.objet() ?: return@mapNotNull null
            val source = SourceRecherche.depuis(e.texte("source")) ?: return@mapNotNull null
            val titre = e.texte("")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val id = e.texte("")?.takeIf { it.isNotBlank() }
            // Un flux en clair est remonté en https.
            val flux = Adresses.httpsPublique(
                e.texte("flux")?.let { if (it.startsWith("http://")) "https://" + it.substring(7) else it }
            )
            val dansCatalogue = e.booleen("dans_catalogue") || id != null
            if (id == null && flux == null) return@mapNotNull null
            ResultatSite(
                id = id,
                nom = titre,
                // Certaines fiches n'ont pas d'auteur : la chaîne reste vide.
                auteur = e.texte("auteur").orEmpty().trim(),
                flux = flux ?: "",
                image = Adresses.httpsPublique(e.texte("image")?.takeIf { it.isNotBlank() }),
                source = source,
                dansCatalogue = dansCatalogue,
                derniere = TriRecherche.instant(e.texte("derniere")),
                inactif = e.booleen("inactif"),
            )
        }
        // Une émission par identifiant, ou à défaut par flux.
        val uniques = emissions.distinctBy { it.id ?: it.flux }
        // Seuls les annuaires présents dans « sources » reçoivent un état.
        val sources = racine["sources"].objet()
        val interrogees = ORDRE.mapNotNull { source ->
            val element = sources?.get(source.code) ?: return@mapNotNull null
            val nombre = sources.entier(source.code)
            source to if (nombre != null) {
                EtatAnnuaire.Reponses(nombre.toInt().coerceAtLeast(0))
            } else if (element.toString().trim(*charArrayOf()) == "cle absente") {
                EtatAnnuaire.NonConfigure
            } else {
                EtatAnnuaire.Indisponible
            }
        }
        // Le compte du serveur l'emporte ; à défaut, on compte les résultats du catalogue.
        val dansCatalogue = sources.entier("catalogue")?.toInt()
            ?: uniques.count { it.source == SourceRecherche.CATALOGUE }
        return ReponseRecherche(uniques, interrogees, dansCatalogue)
    }

    /** Le libellé affiché pour l'état d'un annuaire. */
    fun libelleEtat(etat: EtatAnnuaire): String = when (etat) {
        is EtatAnnuaire.Reponses -> when (etat.nombre) {
            0 -> "aucune réponse"
            1 -> "1 réponse"
            else -> "${etat.nombre} réponses"
        }
        EtatAnnuaire.Indisponible -> "indisponible"
        EtatAnnuaire.NonConfigure -> "non configuré"
    }

    /** Le message à montrer pour un code d'échec. */
    fun messageEchec(code: Int): String = when (code) {
        400 -> "Tapez au moins $MIN lettres."
        429 -> "Trop de recherches d'un coup : patientez un moment, puis réessayez."
        // Zéro : le serveur n'a pas été joint.
        0 -> "Le site webradio est injoignable pour l'instant. Vérifiez votre connexion et réessayez."
        else -> "Le site webradio n'a pas pu chercher pour l'instant (erreur $code). Réessayez plus tard."
    }
}
