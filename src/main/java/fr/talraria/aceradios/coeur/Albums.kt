/*
 * Holds an entry's discography as groups of album lines and converts it to JSON and back. versJson
 * writes every group, and every field of each line, under fixed snake_case keys. depuisJson reads
 * the same keys, so a written object reads back to the same groups as long as each line has its
 * identifier, title and URL.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** La discographie d'une fiche, en [GroupeAlbums] par type ; écrite à côté des crédits. */
data class Albums(val groupes: List<GroupeAlbums>) {

    /**
     * Every line field is written, absent ones included, which kotlinx put stores as JSON null;
     * groups and lines keep their list order.
     */
    fun versJson(): JsonObject = buildJsonObject {
        putJsonArray("groupes") {
            for (g in groupes) addJsonObject {
                put("type", g.type)
                putJsonArray("lignes") {
                    for (l in g.lignes) addJsonObject {
                        put("mbid_release_group", l.mbidReleaseGroup)
                        put("titre", l.titre)
                        put("type", l.type)
                        put("editions", l.editions)
                        put("premiere_date", l.premiereDate)
                        put("derniere_date", l.derniereDate)
                        put("officielle", l.officielle)
                        put("premiere_parution", l.premiereParution)
                        put("url", l.url)
                        put("parution", l.parution)
                        put("plusieurs_artistes", l.plusieursArtistes)
                    }
                }
            }
        }
    }

    companion object {
        /** Lecture tolérante : une ligne sans identifiant, titre ou URL est écartée. */
        fun depuisJson(o: JsonObject?): Albums? {
            // When liste gives nothing for groupes, the whole result is null rather than an empty
            // Albums.
            val groupes = liste(o?.get("groupes")) ?: return null
            // Non-object groups and lines are skipped. A missing type becomes empty text and
            // missing editions become 0, and a group without lines is kept with an empty list. For
            // example, a line lacking url is dropped while its group stays.
            return Albums(groupes.mapNotNull { objet(it) }.map { g ->
                GroupeAlbums(chaine(g, "type").orEmpty(), liste(g["lignes"]).orEmpty().mapNotNull { objet(it) }.mapNotNull { l ->
                    LigneAlbum(
                        mbidReleaseGroup = chaine(l, "mbid_release_group") ?: return@mapNotNull null,
                        titre = chaine(l, "titre") ?: return@mapNotNull null,
                        type = chaine(l, "type").orEmpty(),
                        editions = entier(l, "editions")?.toInt() ?: 0,
                        premiereDate = chaine(l, "premiere_date"),
                        derniereDate = chaine(l, "derniere_date"),
                        officielle = booleen(l, "officielle"),
                        premiereParution = booleen(l, "premiere_parution"),
                        url = chaine(l, "url") ?: return@mapNotNull null,
                        parution = chaine(l, "parution"),
                        plusieursArtistes = booleen(l, "plusieurs_artistes"),
                    )
                })
            })
        }
    }
}
