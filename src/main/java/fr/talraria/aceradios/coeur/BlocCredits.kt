/*
 * Holds the credits block of an entry and converts it to and from its cached JSON form. versJson
 * always writes the state and writes the reason when there is one. It adds the recording and works
 * only when the state is OK, and never writes albums. depuisJson reads the same keys back and
 * leaves albums null.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Les crédits d'une fiche : l'enregistrement MusicBrainz ([recording]) et ses œuvres, plus les
 * [albums], que [Fiche] écrit à part. Le contenu n'est écrit que lorsque l'état vaut OK.
 */
data class BlocCredits(
    override val etat: EtatBloc,
    override val raison: String? = null,
    val recording: RecordingFiche? = null,
    val oeuvres: List<OeuvreFiche> = emptyList(),
    val albums: Albums? = null,
    override val le: Long? = null,
) : BlocFiche {

    override fun versJson(): JsonObject = buildJsonObject {
        put("etat", etat.code)
        raison?.let { put("raison", it) }
        // In any other state, the recording and works are left out even when set, so they do not
        // survive a write and read.
        if (etat == EtatBloc.OK) {
            recording?.let { r ->
                putJsonObject("recording") {
                    put("mbid", r.mbid)
                    put("titre", r.titre)
                    putJsonArray("artistes") {
                        for (p in r.artistes) addJsonObject { put("nom", p.nom); put("mbid", p.mbid) }
                    }
                    put("duree_s", r.dureeS)
                    // ISRCs are written as a plain array of strings, in list order.
                    putJsonArray("isrc") { r.isrc.forEach { add(it) } }
                    put("annee", r.annee)
                    put("premiere_date", r.premiereDate)
                }
            }
            putJsonArray("oeuvres") {
                for (o in oeuvres) addJsonObject { put("mbid", o.mbid); put("titre", o.titre) }
            }
        }
        // le, when set, is written whatever the state.
        le?.let { put("le", it) }
    }

    companion object {
        /** La lecture du fichier en cache : `null` sur un état inconnu ; les œuvres incomplètes
         * et les artistes sans nom sont écartés. */
        fun depuisJson(o: JsonObject?): BlocCredits? {
            // A missing or unknown state rejects the whole block, whatever else the object holds.
            val etat = EtatBloc.de(chaine(o, "etat")) ?: return null
            val r = objet(o?.get("recording"))
            // Artists without a name, works lacking either identifier or title, and ISRC entries
            // that are not JSON strings are each dropped without failing the block.
            return BlocCredits(
                etat = etat,
                raison = chaine(o, "raison"),
                recording = r?.let {
                    // A recording is rebuilt whenever the object has one, even outside the OK
                    // state; only the title defaults, to empty text, and other absent fields stay
                    // null.
                    RecordingFiche(
                        mbid = chaine(r, "mbid"),
                        titre = chaine(r, "titre").orEmpty(),
                        artistes = liste(r["artistes"]).orEmpty().mapNotNull { objet(it) }
                            .mapNotNull { p -> Personne(chaine(p, "nom") ?: return@mapNotNull null, chaine(p, "mbid")) },
                        dureeS = entier(r, "duree_s")?.toInt(),
                        isrc = liste(r["isrc"]).orEmpty().mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content },
                        annee = entier(r, "annee")?.toInt(),
                        premiereDate = chaine(r, "premiere_date"),
                    )
                },
                oeuvres = liste(o?.get("oeuvres")).orEmpty().mapNotNull { objet(it) }.mapNotNull { w ->
                    OeuvreFiche(chaine(w, "mbid") ?: return@mapNotNull null, chaine(w, "titre") ?: return@mapNotNull null)
                },
                le = entier(o, "le"),
            )
        }
    }
}
