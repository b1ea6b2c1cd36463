package fr.talraria.aceradios.coeur

import java.security.MessageDigest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Résolution des alias de stations. Un identifiant est remplacé par sa
 *  cible canonique partout où il apparaît : favoris, réglages, compteurs
 *  et journal d'écoute. Pure : toute la logique testable ci-dessous. */
object AliasStations {

    /** Bornes défensives. */
    const val MAX = 2000

    /**
     * Identifiers are 1 to 64 ASCII letters, digits, "_" or "-"; any other source or target drops
     * the whole entry.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")

    /**
     * Aplatit la table reçue. Les chaînes se suivent jusqu'au dernier
     * alias, les cycles sont coupés (entrée écartée), bornées pour
     * qu'aucune entrée malformée ne bloque la synchro.
     */
    fun lire(e: JsonElement?): Map<String, String> {
        val obj = e as? JsonObject ?: return emptyMap()
        val brutes = mutableMapOf<String, String>()
        // Only the first MAX entries are read; the rest are ignored, not rejected.
        for ((src, valeur) in obj.entries.take(MAX)) {
            // Non-string values (numbers, objects, null) are skipped.
            val dest = (valeur as? JsonPrimitive)
                ?.takeIf { it.isString }?.content ?: continue
            // A station aliased to itself would be a no-op, so it is dropped.
            if (src == dest) continue
            if (ID.matches(src) && ID.matches(dest)) brutes[src] = dest
        }
        val resolus = mutableMapOf<String, String>()
        for ((src, cible) in brutes) {
            var dest = cible
            var sauts = 0
            // Follows the chain for at most 16 hops. For a→b and b→c, a resolves to c. For a cycle
            // a→b, b→a, the target is still an alias after 16 hops.
            while (brutes.containsKey(dest) && sauts++ < 16) {
                dest = brutes.getValue(dest)
            }
            // Kept only if the end is not itself an alias, which excludes cycles and over-long
            // chains. Every kept target is final, so resoudre needs a single lookup.
            if (dest != src && dest !in brutes) resolus[src] = dest
        }
        return resolus
    }

    /** Un identifiant sans alias est renvoyé tel quel. */
    fun resoudre(alias: Map<String, String>, id: String): String =
        alias[id] ?: id

    /** Ordre préservé, doublons fusionnés après remplacement. */
    fun liste(alias: Map<String, String>, ids: List<String>): List<String> =
        ids.map { resoudre(alias, it) }.distinct()

    fun ensemble(alias: Map<String, String>, ids: Set<String>): Set<String> =
        ids.mapTo(mutableSetOf(), { resoudre(alias, it) })

    /**
     * Dictionnaire indexé par station. Les entrées sous un alias
     * fusionnent dans la cible ; l'entrée canonique prime sur une entrée
     * venue d'une source.
     */
    fun <V> table(alias: Map<String, String>, m: Map<String, V>): Map<String, V> {
        val resultat = mutableMapOf<String, V>()
        // Two passes, so an entry already under the target wins whatever the map order is.
        for ((k, v) in m) if (k !in alias) resultat[k] = v
        // When several aliases share a target, the first one in m's iteration order wins.
        for ((k, v) in m) if (k in alias) resultat.putIfAbsent(alias.getValue(k), v)
        return resultat
    }

    /** Empreinte stable de la table (tri par source, lignes
     *  `source<TAB>cible`), SHA-256 en hexa minuscule. */
    fun empreinte(alias: Map<String, String>): String {
        // Sorting makes the hash independent of map order. IDs from lire contain no tab or
        // newline, so the lines cannot be confused.
        val texte = alias.entries.sortedBy { it.key }
            .joinToString("\n") { "${it.key}\t${it.value}" }
        val digest = MessageDigest.getInstance("SHA-256").digest(texte.toByteArray())
        // Each byte gives two hex digits, so the result is 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Cycle des favoris, identifiants résolus. */
    fun cycle(alias: Map<String, String>, c: CycleFavoris): CycleFavoris {
        val reste = liste(alias, c.reste)
        val vus = ensemble(alias, c.vus)
        val derniere = c.derniere?.let { resoudre(alias, it) }
        return CycleFavoris(
            reste = reste,
            vus = vus,
            derniere = derniere,
        )
    }

    /** Dernière écoute, station réécrite. Nom, groupe et logo sont repris
     *  du catalogue (logo filtré par `urlHttpsSure`), avec repli sur les
     *  valeurs de l'écoute quand la station n'y figure pas. */
    fun derniere(
        alias: Map<String, String>,
        d: DerniereEcoute?,
        c: Catalogue?,
    ): DerniereEcoute? {
        // Unaliased entries are returned as is, without being refreshed from the catalogue.
        if (d == null || d.id !in alias) return d
        val cible = alias.getValue(d.id)
        val dansCatalogue = c?.station(cible)
        return d.copy(
            id = cible,
            nom = dansCatalogue?.nom ?: d.nom,
            groupe = dansCatalogue?.groupe ?: d.groupe,
            logo = dansCatalogue?.logo?.let(::urlHttpsSure) ?: d.logo,
        )
    }

    /** Journal d'écoute : station réécrite, puis dédoublonné et trié par
     *  début. L'identifiant d'écoute est (station, début) ; deux entrées
     *  fusionnant ne peuvent garder que la première. Liste inchangée
     *  quand aucune station n'a d'alias. */
    fun ecoutes(alias: Map<String, String>, l: List<Ecoute>): List<Ecoute> {
        // The same list instance is returned, unsorted.
        if (l.none { it.station in alias }) return l
        // Les entrées déjà sous la cible sont préférées à celles qui y
        // tombent d'une source.
        val vues = l.filterNot { it.station in alias }
            .mapTo(mutableSetOf<Pair<String, Long>>()) { it.station to it.debut }
        return l.mapNotNull { e ->
            val nouvelle = if (e.station in alias) {
                val reecrite = e.copy(station = alias.getValue(e.station))
                // add returns false when the pair is already taken.
                if (!vues.add(reecrite.station to reecrite.debut)) return@mapNotNull null
                reecrite
            } else e
            nouvelle
        }.sortedBy { it.debut }
    }

    /** Entrée du fil reçue : station réécrite dans la clé ou dans les
     *  données selon le type. Une collision avec une entrée déjà sous la
     *  cible s'arbitre à l'application, pas ici. */
    fun elementRecu(alias: Map<String, String>, e: ElementSynchro): ElementSynchro {
        // Deletions pass through untouched, key included.
        if (e.supprime || alias.isEmpty()) return e
        return when (e.type) {
            "favori", "station_reglage" ->
                if (e.cle in alias) e.copy(cle = alias.getValue(e.cle)) else e
            "extrait", "aime" -> e.copy(donnees = avecStation(alias, e.donnees))
            // Clé = « station|horodatage » : la station est le segment
            // avant le dernier « | ».
            "ecoute", "titre" -> {
                // Without "|", both parts are the whole key.
                val station = e.cle.substringBeforeLast('|')
                if (station in alias) {
                    val horodatage = e.cle.substringAfterLast('|')
                    e.copy(
                        cle = "${alias.getValue(station)}|$horodatage",
                        donnees = avecStation(alias, e.donnees),
                    )
                } else e
            }
            else -> e
        }
    }

    /** Champ `station` des données réécrit vers sa cible, s'il a un alias. */
    private fun avecStation(alias: Map<String, String>, d: JsonObject): JsonObject {
        val station = d.chaine("station") ?: return d
        val canonique = alias[station] ?: return d
        // Adding the pair replaces the existing "station" field.
        return JsonObject(d + ("station" to JsonPrimitive(canonique)))
    }
}
