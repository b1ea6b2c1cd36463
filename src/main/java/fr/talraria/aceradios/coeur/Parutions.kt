/*
 * Chooses one MusicBrainz release for a recording from its "releases" array, and reads that
 * release's year and primary type. choisir drops compilations and releases credited to someone
 * else, turns the rest into ParutionGroupe summaries, lets ChoixParution pick an id, then maps
 * that id back to its JSON object. appliquer parses a response and passes the choice to
 * Morceaux.avecParution. annee takes the first four characters of a date and keeps them only
 * between 1900 and 2100; annee and type both read the nested "release-group" object.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Choix de la parution (release MusicBrainz) d'un enregistrement, et lecture de son année et de
 * son type. Les objets lus sont ceux du tableau `releases` (recherche ou `release?recording=…`).
 */
object Parutions {

    /**
     * La parution retenue parmi les `releases` de [o] : celles créditées à [artiste] hors
     * compilations (à défaut toutes), départagées par [ChoixParution]. null s'il n'y en a pas.
     * [titre] est le titre annoncé du morceau, que l'enregistrement porte déjà.
     */
    fun choisir(o: JsonObject, artiste: String, titre: String): JsonObject? {
        // Releases without an "id" are removed here, which is why the !! further down cannot fail.
        val parutions = o["releases"].liste().orEmpty().mapNotNull { it.objet() }.filter { it.texte("id") != null }
        val cibles = Correspondance.artistes(artiste)
        // If the filter removes every release, all of them are used again, so a recording found
        // only on compilations still gets a release.
        val propres = parutions.filter { p -> !compilation(p) && credite(p, cibles) }.ifEmpty { parutions }
        val id = ChoixParution.choisir(propres.map {
            ParutionGroupe(it.texte("id")!!, it.texte("status"), it.entier("track-count")?.toInt(), it.texte("date"))
        })
        // Maps the chosen id back to its JSON object. The result is null when ChoixParution
        // returned no id or the list was empty.
        return propres.firstOrNull { it.texte("id") == id }
    }

    /** Complète [i] avec la parution choisie dans la réponse [texte] de `release?recording=…`. */
    fun appliquer(i: InfosMorceau, texte: String, artiste: String, titre: String): InfosMorceau {
        // A response that does not parse as an object leaves i unchanged.
        val o = texte.analyser().objet() ?: return i
        return Morceaux.avecParution(i, choisir(o, artiste, titre))
    }

    /** Année de la parution : première sortie du release-group, sinon date de la release. */
    fun annee(p: JsonObject): Int? =
        listOfNotNull(p["release-group"].objet().texte("first-release-date"), p.texte("date"))
            .firstNotNullOfOrNull { d -> d.take(4).toIntOrNull()?.takeIf { it in 1900..2100 } }

    /** Type de la parution (`single`, `ep`, `album`…), en minuscules ; null si inconnu. */
    fun type(p: JsonObject): String? =
        p["release-group"].objet().texte("primary-type")?.lowercase()?.takeIf { it.isNotBlank() }

    /**
     * True only when the release-group's "secondary-types" array holds the string "Compilation". A
     * missing release-group counts as not a compilation.
     */
    private fun compilation(p: JsonObject): Boolean =
        p["release-group"].objet()?.get("secondary-types").liste().orEmpty()
            .any { (it as? JsonPrimitive)?.content == "Compilation" }

    /** Sans crédit lisible d'un côté ou de l'autre, la parution n'est pas écartée. */
    private fun credite(p: JsonObject, cibles: List<String>): Boolean {
        // All credited names are joined with spaces and passed through Correspondance.artistes,
        // the same call that produced cibles, so both sides are compared in the same form.
        val noms = p["artist-credit"].liste().orEmpty().joinToString(" ") { it.objet().texte("name").orEmpty() }
        // The match is loose: two names count as the same when they are equal or when either one
        // contains the other.
        val trouves = Correspondance.artistes(noms)
        return cibles.isEmpty() || trouves.isEmpty() ||
            cibles.any { c -> trouves.any { t -> t == c || t.contains(c) || c.contains(t) } }
    }
}
