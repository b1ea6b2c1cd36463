package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Les nouveautés du catalogue, lues depuis le relevé servi par l'index.
 * Pur Kotlin, testable hors Android.
 *
 * La lecture est fail-soft : tout ce qui dévie du contrat (v1) → null.
 */
object NouveautesCatalogue {

    const val CHEMIN = "/api/v1/catalogue-changements.php"

    /** Fenêtres offertes sur la page (en jours), dans les limites du relevé. */
    val PERIODES = listOf(7, 30, 180)

    /** Âge maximal d'une station « ajoutée récemment » (7 j). */
    const val NOUVEAU_S = 7L * 86_400L

    /** Borne basse du relevé (180 j), aussi durée de conservation des
     *  favoris disparus. */
    const val GARDE_S = 180L * 86_400L

    /** Délai après lequel le relevé est relu (6 h). */
    const val RELIRE_MS = 6 * 60 * 60 * 1000L

    /** Mention d'un suivi partiel ; `%DATE%` reçoit la date de début du suivi. */
    const val NOTE_SUIVI = "Changements suivis depuis le %DATE% seulement : la période affichée peut être incomplète."

    fun url(base: String, maintenantS: Long): String {
        // Fenêtre calée au jour, jamais glissante : l'URL reste stable
        // d'une lecture à l'autre au cours d'une même journée.
        val jour = maintenantS / 86_400L * 86_400L
        // The window starts 179 days before midnight of the current day, so it spans 180 calendar
        // days including today.
        return base.trimEnd('/') + CHEMIN + "?depuis=" + (jour - GARDE_S + 86_400L)
    }

    /**
     * Only JSON strings are accepted; a number or boolean under the key reads as null.
     */
    private fun texteDe(obj: JsonObject, cle: String): String? = obj[cle].let {
        (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
    }

    private fun stations(e: JsonElement?): List<StationChangee> =
        (e as? JsonArray).orEmpty().mapNotNull { brut ->
            val obj = brut as? JsonObject ?: return@mapNotNull null
            // An entry without a string id, with a blank id or with one over 120 characters is
            // dropped, as is one without an integer `le`.
            val id = texteDe(obj, "id")?.takeIf { it.isNotBlank() && it.length <= 120 }
                ?: return@mapNotNull null
            val le = (obj["le"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
            StationChangee(
                id = id,
                nom = Nettoyage.texte(texteDe(obj, "nom")).ifBlank { id },
                groupe = texteDe(obj, "groupe").orEmpty(),
                logo = Adresses.httpsPublique(texteDe(obj, "logo")).orEmpty(),
                le = le,
            )
        }

    /** Relevé tolérant : contrat v1 strict (api == 1), tout le reste écarté. */
    fun lire(texte: String): ChangementsCatalogue? = runCatching {
        // A body that parses but is not a JSON object throws on this cast, and runCatching turns
        // it into null just like a parse error.
        val r = Json.parseToJsonElement(texte) as JsonObject
        // A missing api field, or any value other than exactly 1, rejects the whole body.
        if ((r["api"] as? JsonPrimitive)?.longOrNull != 1L) return@runCatching null
        ChangementsCatalogue(
            depuis = (r["depuis"] as? JsonPrimitive)?.longOrNull ?: 0,
            jusqua = (r["jusqua"] as? JsonPrimitive)?.longOrNull ?: 0,
            referenceLe = (r["reference_le"] as? JsonPrimitive)?.longOrNull,
            ajoutees = stations(r["ajoutees"]),
            disparues = stations(r["disparues"]),
            revenues = stations(r["revenues"]),
        )
    }.getOrNull()

    /** Restriction à une fenêtre choisie (jours, dans les limites du relevé) :
     *  recoupage des flux par `le`, du plus récent au plus ancien. */
    fun periode(c: ChangementsCatalogue, jours: Int): ChangementsCatalogue {
        // The bound counts back from `jusqua`, not from now, and is inclusive: for 7 days it is
        // jusqua - 604_800.
        val borne = c.jusqua - jours * 86_400L
        fun f(l: List<StationChangee>) = l.filter { it.le >= borne }.sortedByDescending { it.le }
        return c.copy(
            depuis = borne,
            ajoutees = f(c.ajoutees),
            disparues = f(c.disparues),
            revenues = f(c.revenues),
        )
    }

    /** Ids des stations ajoutées il y a au plus NOUVEAU_S. */
    fun nouvelles(c: ChangementsCatalogue?, maintenantS: Long): Set<String> =
        c?.ajoutees.orEmpty()
            .filter { val age = maintenantS - it.le; age in 0..NOUVEAU_S }
            .mapTo(mutableSetOf()) { it.id }

    /** Nombre de changements (ajouts, disparitions, retours) postérieurs à `vuLe`. */
    fun nonVus(c: ChangementsCatalogue?, vuLe: Long): Int =
        c?.let { (it.ajoutees + it.disparues + it.revenues).count { s -> s.le > vuLe } } ?: 0

    /** Le relevé ne remonte pas jusqu'à la référence (ou il n'en a pas) :
     *  un suivi depuis celle-ci aurait des trous. */
    fun suiviPartiel(c: ChangementsCatalogue): Boolean =
        c.referenceLe == null || c.depuis < c.referenceLe

    fun etaitFavori(id: String, favorisDisparus: Map<String, Long>, favoris: Set<String>): Boolean =
        id in favorisDisparus || id in favoris

    /** Écarte les favoris disparus depuis GARDE_S ou plus. */
    fun garder(favorisDisparus: Map<String, Long>, maintenantS: Long): Map<String, Long> =
        favorisDisparus.filterValues { maintenantS - it < GARDE_S }

}
