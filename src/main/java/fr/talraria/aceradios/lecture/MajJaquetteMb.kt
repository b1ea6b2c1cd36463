package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.SourceJaquette
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre

/**
 * Pochette via [pochettes] (source COVER_ART_ARCHIVE) : un échec ou une URL exclue donnent
 * null. Le résultat est soumis, puis, s'il existe, noté dans l'historique tant que le titre
 * est encore d'actualité.
 */
internal suspend fun SuiviTitres.majJaquetteMb(
    station: Station, titre: Titre, gen: Long,
): String? {
    var url = runCatching { pochettes.chercher(titre.artiste, titre.titre) }
        .getOrNull()?.takeUnless { exclue(titre.artiste, titre.titre, it) }
    // A null result is submitted too, before the early return below.
    soumettre(station, titre, gen, SourceJaquette.COVER_ART_ARCHIVE, url)
    if (url == null) return null
    // Titre encore d'actualité : l'historique reçoit le titre avec sa pochette.
    if (GardeJaquetteTardive.encore(this, titre, station)) {
        app.historique.noter(station.id, titre.copy(pochette = url))
    }
    return url
}
