package fr.talraria.aceradios.coeur

/** Coupe un texte trop long en insérant des « … » au milieu. */
object EllipseMilieu {
    const val POINTS = "…"

    fun couper(texte: String, garder: Int): String {
        if (texte.length <= garder) return texte
        if (garder <= 1) return POINTS
        val debut = garder / 2
        // With garder = 7: debut 3, fin 3, so 3 + ellipsis + 3 = 7 characters. Trimming spaces can
        // make it shorter.
        val fin = garder - 1 - debut // un caractère est pris par l'ellipse
        return buildString {
            append(texte.take(debut).trimEnd())
            append(POINTS)
            append(texte.takeLast(fin).trimStart())
        }
    }
}
