package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.Adresses
import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.MessageDigest

/**
 * Les émissions qui ne viennent pas du catalogue : un flux dont l'utilisateur a donné l'adresse.
 */
object EmissionsPerso {

    /** Préfixe de leurs identifiants : il sert à les reconnaître ([estPerso]). */
    const val PREFIXE = "perso-"

    /** Les règles d'épisodes communes aux émissions perso. */
    val REGLES = ReglesEpisodes(listOf("full"), 120L)

    /** Identifiant stable tiré de l'adresse du flux, sans égard aux espaces de bord ni à la casse. */
    fun identifiant(flux: String): String {
        val empreinte = MessageDigest.getInstance("SHA-1")
            .digest(flux.trim().lowercase().toByteArray())
        // Five digest bytes give ten hex digits, so ids look like perso-0a1b2c3d4e.
        return PREFIXE + empreinte.take(5).joinToString("") { "%02x".format(it) }
    }

    fun estPerso(id: String) = id.startsWith(PREFIXE)

    /**
     * Met au propre l'adresse saisie : feed:// et http:// deviennent https://, un autre schéma
     * est refusé, et l'hôte doit contenir un point.
     */
    fun adresseFlux(saisie: String?): String? {
        var lien = saisie?.trim().orEmpty()
        if (lien.isEmpty() || lien.any(Char::isWhitespace)) return null
        lien = when {
            lien.startsWith("feed://", ignoreCase = true) -> "https://${lien.drop(7)}"
            lien.startsWith("feed:", ignoreCase = true) -> lien.drop(5)
            else -> lien
        }
        lien = when {
            lien.startsWith("https://", ignoreCase = true) -> lien
            lien.startsWith("http://", ignoreCase = true) -> "https://${lien.drop(7)}"
            lien.contains("://") -> return null  // un autre schéma : rien à faire de cette adresse
            else -> "https://$lien"
        }
        if (!lien.drop(8).substringBefore('/').contains('.')) return null
        // Et l'on repasse par la frontière des adresses publiques.
        return Adresses.httpsPublique(lien)
    }

    /** Une émission perso, ou null si le nom est vide ; le nom est coupé à 120 signes. */
    fun creer(nom: String, flux: String, image: String?): Emission? {
        // A blank name gives null; a 130-character name keeps its first 120.
        val propre = nom.trim().ifEmpty { return null }.take(120)
        return Emission(
            identifiant(flux),
            propre,
            null,
            "",
            flux,
            Adresses.httpsPublique(image),
            LectureCatalogue.AU_CHOIX,
            REGLES,
        )
    }

    fun ecrire(liste: Collection<Emission>): String = buildJsonObject {
        put("format", 1)
        put("emissions", buildJsonArray {
            liste.forEach { e ->
                add(buildJsonObject {
                    put("id", e.id)
                    put("nom", e.nom)
                    put("flux", e.flux)
                    // A null image is left out rather than written as JSON null.
                    e.image?.let { put("image", it) }
                })
            }
        })
    }.toString()

    /** Relit la liste écrite par [ecrire] : les entrées illisibles et les doublons d'identifiant sont écartés. */
    fun lire(texte: String?): List<Emission> {
        // Null text, a root that is not an object, or a missing emissions array all give an empty
        // list.
        val liste = analyser(texte ?: return emptyList()).objet()?.get("emissions").liste() ?: return emptyList()
        // For each id, distinctBy keeps the first entry read.
        return liste.mapNotNull { lue(it.objet()) }.distinctBy { it.id }
    }

    private fun lue(o: JsonObject?): Emission? {
        if (o == null) return null
        val flux = Adresses.httpsPublique(o.texte("flux")) ?: return null
        // Only ids carrying the perso prefix are kept; the !! below relies on this non-null check.
        if (!estPerso(o.texte("id") ?: return null)) return null
        // On garde l'identifiant enregistré plutôt que celui qu'on recalcule.
        return creer(o.texte("nom").orEmpty(), flux, o.texte("image"))
            ?.copy(id = o.texte("id")!!)
    }
}
