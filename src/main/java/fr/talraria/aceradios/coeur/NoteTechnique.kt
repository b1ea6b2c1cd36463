/*
 * Formats a station's technical grade for display and reads the two JSON shapes the server sends
 * for it: the compact grade inside catalogue entries, and the full breakdown returned by the grade
 * endpoint. lireDetail reads its nested "note" field through lireCompacte, so both paths apply the
 * same letter check. The display helpers (couleur, description, points, reserve) only read the
 * NoteStation and CritereNote values built here. Nothing is stored between calls; the only shared
 * value is the LETTRE pattern.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * La note technique d'une station : forme compacte du catalogue ([NoteStation]), détail lu sur
 * le site ([DetailNote]) et libellés de l'affichage.
 */
object NoteTechnique {

    /** Gris des lettres sans verdict. */
    const val COULEUR_INCONNUE = 0xFF5F6368

    /**
     * Accepts exactly one uppercase letter from A to E. For example, "a", "AB" and "F" all fail.
     */
    private val LETTRE = Regex("^[A-E]$")

    /** Adresse du détail de la note de [stationId]. */
    fun url(base: String, stationId: String): String =
        "$base/api/v1/note.php?station=${ApiSite.encoder(stationId)}"

    /** Couleur (ARGB) de la lettre, celle de son [VerdictNote]. */
    fun couleur(lettre: String): Long = VerdictNote.depuisLettre(lettre)?.couleur ?: COULEUR_INCONNUE

    /** Ce que lit un lecteur d'écran pour la pastille. */
    fun description(n: NoteStation): String =
        "Note technique ${n.lettre.orEmpty()}" + (n.globale?.let { ", $it sur 100" } ?: "") +
            (VerdictNote.de(n)?.let { " : ${it.libelle}" } ?: "")

    /** La réserve émise sur la note, s'il y en a une. */
    fun reserve(n: NoteStation?): String? = n?.reserve?.trim()?.takeIf { it.isNotEmpty() }?.let { "Réserve : $it" }

    /** L'état de la dernière mesure, s'il est donné. */
    fun etatMesure(etat: String?): String? = etat?.trim()?.takeIf { it.isNotEmpty() }

    /** Points d'un critère : « x / max », ou « non mesuré ». */
    fun points(c: CritereNote): String {
        // A missing points value means the criterion was not measured, which is shown differently
        // from zero points.
        val p = c.points ?: return "non mesuré"
        // With points 7.0 and weight 10 this gives "7 / 10 pts". Without a weight it gives "7
        // pts".
        return format(p) + (c.poids?.let { " / $it" } ?: "") + " pts"
    }

    /**
     * Whole values drop the decimal part, so 12.0 gives "12". Other values keep one decimal
     * through String.format, which follows the default locale, so 12.5 may print as "12,5".
     */
    private fun format(d: Double): String = if (d % 1.0 == 0.0) d.toLong().toString() else "%.1f".format(d)

    /** La note compacte du catalogue ; null si absente, illisible ou sans lettre A–E valide. */
    fun lireCompacte(e: JsonElement?): NoteStation? {
        // Anything other than a JSON object, including null, returns null before any decoding is
        // tried.
        val o = e.objet() ?: return null
        // A decoding exception is caught and turned into null, so a malformed grade does not make
        // its caller fail.
        val n = runCatching { getJson().decodeFromJsonElement(NoteStation.serializer(), o) }.getOrNull() ?: return null
        // A letter that fails LETTRE is replaced by null, and the other decoded fields are kept.
        return n.copy(lettre = n.lettre?.takeIf { LETTRE.matches(it) })
    }

    /** Le détail de la note renvoyé par le site ; null si ce n'est pas un objet. */
    fun lireDetail(texte: String): DetailNote? {
        // Text that does not parse as a JSON object gives null.
        val o = analyser(texte).objet() ?: return null
        // Axes and criteria without an "id" are skipped, and other missing fields become empty
        // titles or nulls. The method link is passed through urlHttpsSure, and the report link is
        // kept only when it starts with "mailto:".
        return DetailNote(
            station = o.texte("station").orEmpty(),
            bareme = o.texte("bareme"),
            note = lireCompacte(o["note"]),
            mesureLe = o.texte("mesure_le"),
            etatMesure = o.texte("etat_mesure"),
            axes = objets(o["axes"]).mapNotNull { a ->
                val id = a.texte("id") ?: return@mapNotNull null
                // Integer fields are read as Long and narrowed with toInt, while points are read
                // as real numbers, so 12.5 keeps its half point.
                AxeNote(id, a.texte("titre").orEmpty(), a.entier("poids")?.toInt(), a.reel("points"),
                    a.entier("connus")?.toInt(), a.entier("note")?.toInt())
            },
            criteres = objets(o["criteres"]).mapNotNull { c ->
                val id = c.texte("id") ?: return@mapNotNull null
                CritereNote(id = id, axe = c.texte("axe").orEmpty(), titre = c.texte("titre").orEmpty(),
                    poids = c.entier("poids")?.toInt(), points = c.reel("points"), constat = c.texte("constat"))
            },
            methode = urlHttpsSure(o.texte("methode")),
            signaler = o.texte("signaler")?.takeIf { it.startsWith("mailto:") },
        )
    }

    /**
     * A value that is not an array gives an empty list, and array items that are not objects are
     * dropped.
     */
    private fun objets(e: JsonElement?): List<JsonObject> = e.liste().orEmpty().mapNotNull { it.objet() }
}
