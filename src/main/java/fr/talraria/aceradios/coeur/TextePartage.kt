/*
 * Builds share text like "♪ Artist — Title · sur Station" from trimmed parts; a blank artist,
 * station or link is simply left out.
 */
package fr.talraria.aceradios.coeur

/** Texte partageable courant (titre, artiste, station, lien) — pur, testable. */
object TextePartage {
    fun titre(artiste: String, titre: String, station: String? = null, lien: String? = null): String {
        val sb = StringBuilder("♪ ")
        if (artiste.isNotBlank()) sb.append(artiste.trim()).append(" — ")
        sb.append(titre.trim())
        if (!station.isNullOrBlank()) sb.append(" · sur ").append(station.trim())
        // The link sits alone on a second line.
        if (!lien.isNullOrBlank()) sb.append('\n').append(lien.trim())
        return sb.toString()
    }
}
