package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Les liens d'une fiche : `auteur` et `producteur`, chacun avec `nom`, `mbid` et `role`,
 * ses cases sur nos radios (`sur_nos_radios`) et ses autres titres MusicBrainz (`autres`).
 * Quand une `raison` est donnée, les personnes ne sont pas écrites.
 */
public data class BlocLiens(
    override val etat: EtatBloc,
    override val raison: String? = null,
    public val auteur: LiensPersonne? = null,
    public val producteur: LiensPersonne? = null,
    override val le: Long? = null,
) : BlocFiche {

    override fun versJson(): JsonObject = buildJsonObject {
        put("etat", etat.code)
        // A reason replaces both persons, so neither auteur nor producteur is written, even when
        // set.
        if (raison != null) {
            put("raison", raison)
        } else {
            // A missing person is written as an explicit JSON null, so the key is still present.
            put("auteur", auteur?.let { it.liens() } ?: JsonNull)
            put("producteur", producteur?.let { it.liens() } ?: JsonNull)
        }
        // An unknown timestamp is left out rather than written as null.
        le?.let { put("le", it) }
    }

    private fun LiensPersonne.liens() = buildJsonObject {
        put("nom", nom)
        put("mbid", mbid)
        put("role", role)
        putJsonArray("sur_nos_radios") {
            for (mur in surNosRadios) {
                add(mur.versJson())
            }
        }
        // Each other title keeps only titre and mbid.
        putJsonArray("autres") {
            for (brainz in autres) {
                add(buildJsonObject {
                    put("titre", brainz.titre)
                    put("mbid", brainz.mbid)
                })
            }
        }
    }

    public companion object {
        /** La lecture du fichier en cache : `null` sur un état inconnu ; les sous-objets
         * mal formés (personne sans nom ou sans MBID, titre incomplet…) sont écartés,
         * non le bloc entier. */
        public fun depuisJson(o: JsonObject?): BlocLiens? {
            // If no state can be read, the whole block is dropped.
            val etat = EtatBloc.de(o.chaineN("etat")) ?: return null
            // A person without nom or mbid is dropped, and a missing role becomes an empty string.
            fun lire(p: JsonObject?): LiensPersonne? {
                if (p == null) return null
                return LiensPersonne(
                    nom = p.chaineN("nom") ?: return null,
                    mbid = p.chaineN("mbid") ?: return null,
                    role = p.chaineN("role").orEmpty(),
                    surNosRadios = MurSite.lireCasesConnues(p["sur_nos_radios"].liste()),
                    autres = p["autres"].liste().orEmpty().mapNotNull { brainz ->
                        val obj = brainz.objet() ?: return@mapNotNull null
                        // A title missing titre or mbid is skipped, and the other titles are kept.
                        val titre = obj.chaineN("titre") ?: return@mapNotNull null
                        val mbid = obj.chaineN("mbid") ?: return@mapNotNull null
                        TitreMusicBrainz(titre, mbid)
                    },
                )
            }
            // Persons are read even when a raison is present, but the next write keeps only the
            // raison.
            return BlocLiens(
                etat = etat,
                raison = o.chaineN("raison"),
                auteur = lire(o!!["auteur"].objet()),
                producteur = lire(o["producteur"].objet()),
                le = o.entier("le"),
            )
        }
    }
}
