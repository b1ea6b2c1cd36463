package fr.talraria.aceradios.coeur

import java.net.URLEncoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Constantes et logique PURE de la recherche "trouver une radio". Sans Android.
 */
object TrouverRadio {
    const val CHEMIN = "/api/v1/trouver-radio.php"
    const val MAX = 80
    const val MIN = 2

    /** Nettoie la saisie : trim, espaces redondants fondus, tronquée à MAX. null si trop
     * courte (< MIN). */
    fun nettoyer(saisie: String): String? {
        // Trimming before take() keeps leading blanks from using up MAX; the second trim drops a
        // space left at the cut. Example: "  a   b  " becomes "a b".
        val propre = saisie.trim().replace(Regex("\\s+"), " ").take(MAX).trim()
        // Length is checked after collapsing, so " a  " (one character left) gives null.
        return if (propre.length < MIN) null else propre
    }

    /** URL de la fonction. Base non sécurisée (ex. http://localhost) conservée. */
    fun url(base: String, q: String): String =
        "${base.trimEnd('/')}$CHEMIN?q=" + URLEncoder.encode(q, Charsets.UTF_8)

    /** Classement public d'une station. */
    fun lienClassement(station: String) =
        "https://radios.example/classement.php?station=" + URLEncoder.encode(station, Charsets.UTF_8)

    /** Mur public d'une station. */
    fun lienMur(station: String) =
        "https://radios.example/mur.php?station=" + URLEncoder.encode(station, Charsets.UTF_8)

    /** Message récapitulatif affiché au-dessus des résultats, selon le mode reçu. */
    fun resume(r: ReponseTrouver): String = when {
        // repli is tested before theme, so the fallback message wins even when theme is also true.
        r.repli -> "Aucune radio pour ce thème : « ${r.q} » a été cherché comme titre ou artiste."
        // Without an era label, the raw query is shown instead.
        r.theme -> "Thème compris : ${r.analyse.libelle ?: r.q} (${r.periodeJours} derniers jours)."
        else -> "Radios qui ont diffusé « ${r.q} » (${r.periodeJours} derniers jours)."
    }

    /** Lit une enveloppe décodée de la fonction ; null si la réponse est inutilisable
     * (pas un objet, ou pas de liste "stations"). Mode/période ont des défauts sûrs, pas de rejet. */
    fun lire(texte: String): ReponseTrouver? {
        // Only the root object and the "stations" list are required; every other field gets a
        // default.
        val racine = objet(analyser(texte)) ?: return null
        val stations = liste(racine["stations"]) ?: return null
        val analyseJson = objet(racine["analyse"])
        return ReponseTrouver(
            q = texte(racine, "q") ?: "",
            mode = texte(racine, "mode") ?: "titre",
            repli = booleen(racine, "repli"),
            analyse = AnalyseTheme(
                epoque = texte(objet(analyseJson?.get("epoque")), "libelle"),
                genres = liste(analyseJson?.get("genres"))?.mapNotNull { texte(objet(it), "libelle") }
                    ?: emptyList(),
            ),
            periodeJours = entier(racine, "periode_jours")?.toInt() ?: 30,
            stations = stations.mapNotNull { elem ->
                val s = objet(elem)
                // A station without an id is dropped; nom falls back to the id.
                val id = texte(s, "id") ?: return@mapNotNull null
                RadioTrouvee(
                    id = id,
                    nom = texte(s, "nom") ?: id,
                    groupe = texte(s, "groupe"),
                    logo = urlHttpsSure(texte(s, "logo")),
                    score = entier(s, "score")?.toInt() ?: 0,
                    passages = entier(s, "passages")?.toInt() ?: 0,
                    pourquoi = liste(s?.get("pourquoi"))?.mapNotNull { (it as? JsonPrimitive)?.content }
                        ?: emptyList(),
                    exemples = liste(s?.get("exemples"))?.mapNotNull { elem2 ->
                        val e = objet(elem2)
                        // An example without a titre is dropped; a missing artiste becomes an
                        // empty string.
                        val titre = texte(e, "titre") ?: return@mapNotNull null
                        ExempleRadio(
                            artiste = texte(e, "artiste") ?: "",
                            titre = titre,
                            annee = entier(e, "annee")?.toInt(),
                            pochette = urlHttpsSure(texte(e, "pochette")),
                        )
                    } ?: emptyList(),
                )
            },
        )
    }
}
