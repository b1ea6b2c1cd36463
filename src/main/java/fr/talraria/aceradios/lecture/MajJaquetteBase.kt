package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.SourceJaquette
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre

/**
 * Pochette via la base ACE : un échec ou une URL exclue donnent null. Le résultat est
 * soumis avec la source BASE_ACE puis renvoyé.
 */
internal suspend fun SuiviTitres.majJaquetteBase(
    station: Station, titre: Titre, gen: Long,
): String? {
    val url = runCatching { app.baseAce.pochette(titre.artiste, titre.titre)?.url }
        .getOrNull()?.takeUnless { exclue(titre.artiste, titre.titre, it) }
    // Submitted even when null, so a failed or excluded lookup is still reported under this
    // generation.
    soumettre(station, titre, gen, SourceJaquette.BASE_ACE, url)
    return url
}
