package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.Adresses
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lit le catalogue des émissions publié par le serveur ; les adresses passent
 * par [Adresses.httpsPublique].
 *
 * Seuls l'identifiant, le nom et le flux sont obligatoires.
 */
object LectureCatalogueEmissions {

    const val CHEMIN = "/api/v1/emissions.php"
    const val FORMAT = 1L

    // Identifiant accepté : 1 à 64 caractères alphanumériques, `_` ou `-`.
    private val ID = Regex("^[0-9A-Za-z_-]{1,64}$")

    fun lire(texte: String): CatalogueEmissions? {
        val o = analyser(texte).objet() ?: return null
        // A wrong format or a missing `emissions` list rejects the whole catalogue.
        if (o.entier("format") != FORMAT) return null
        val emissions = o["emissions"].liste() ?: return null
        // Un identifiant en double : seule la première occurrence est gardée.
        val vues = HashSet<String>()
        return CatalogueEmissions(
            maj = o.texte("maj").orEmpty(),
            emissions = emissions.mapNotNull { emission(it.objet()) }
                .filter { vues.add(it.id) },
        )
    }

    private fun emission(o: JsonObject?): Emission? {
        if (o == null) return null
        val id = o.texte("id")?.takeIf { ID.matches(it) } ?: return null
        // The name is stored trimmed, and a blank name rejects the entry.
        val nom = o.texte("nom")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Sans flux utilisable, l'émission est ignorée.
        val flux = Adresses.httpsPublique(o.texte("flux")) ?: return null
        val genre = o.texte("genre").orEmpty()
        // À défaut de `genres`, on se rabat sur le champ `genre`.
        val genres = mots(o["genres"].liste())
            .ifEmpty { listOfNotNull(genre.trim().ifEmpty { null }) }
        return Emission(
            id = id,
            nom = nom,
            station = o.texte("station")?.takeIf { it.isNotBlank() },
            genre = genre,
            flux = flux,
            image = Adresses.httpsPublique(o.texte("image")),
            lecture = LectureCatalogue.de(o.texte("lecture")),
            regles = regles(o["regles"].objet()),
            genres = genres,
            rang = o.entier("rang")?.takeIf { it > 0 }?.toInt(),
            langue = o.texte("langue")?.takeIf { it.isNotBlank() },
            source = o.texte("source")?.takeIf { it.isNotBlank() },
            // `auteur` d'abord, sinon `editeur`.
            auteur = (o.texte("auteur") ?: o.texte("editeur"))
                ?.takeIf { it.isNotBlank() },
            ailleurs = o["ailleurs"].objet()?.let {
                Ailleurs.lire(it.texte("nom"), it.texte("url"))
            },
        )
    }

    /** Règles de tri des épisodes ; un champ absent donne une liste vide ou aucune limite. */
    private fun regles(o: JsonObject?): ReglesEpisodes {
        return ReglesEpisodes(
            types = mots(o?.get("types").liste()),
            dureeMinS = o.entier("duree_min_s")?.coerceAtLeast(0) ?: 0,
            dureeMaxS = o.entier("duree_max_s")?.takeIf { it > 0 },
            titreExclut = mots(o?.get("titre_exclut").liste()),
            titreExige = mots(o?.get("titre_exige").liste()),
        )
    }

    /** Les éléments vides ou non primitifs sont jetés, sans rejeter le reste. */
    private fun mots(array: JsonArray?): List<String> =
        array.orEmpty().mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf(String::isNotEmpty) }
}
