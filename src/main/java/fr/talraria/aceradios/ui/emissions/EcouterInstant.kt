package fr.talraria.aceradios.ui.emissions

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.InstantPartage
import fr.talraria.aceradios.coeur.emissions.PositionInstant
import fr.talraria.aceradios.coeur.emissions.PubInstant
import fr.talraria.aceradios.emissions.episodeGarde
import fr.talraria.aceradios.ui.Telecommande

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Le moment demandé, placé sur le fichier gardé de l'épisode.
 */
suspend fun positionDansMonFichier(
    app: RadiosApp,
    emission: String,
    episode: String,
    tMs: Long,
    exactLien: Boolean,
    dureeFichierMs: Long? = null,
): PositionInstant = withContext(Dispatchers.IO) {
    // Without plagesFichier, garanties is null rather than an empty list.
    InstantPartage.versPosition(
        tMs = tMs,
        exactLien = exactLien,
        pubs = app.emissions.plagesFichier?.gardees(episode)?.map {
            // Each kept range keeps its own exact flag.
            PubInstant(it.debutMs, it.finMs, it.exacte)
        },
        fichierMs = dureeFichierMs,
        annonceeMs = app.emissions.episodeGarde(emission, episode)?.dureeS?.takeIf { it > 0 }?.times(1000),
    )
}

/**
 * Lance l'écoute de l'épisode à l'instant demandé et renvoie la position
 * retenue.
 */
suspend fun ecouterInstant(
    telecommande: Telecommande,
    app: RadiosApp,
    e: Emission,
    episode: String,
    tMs: Long,
    exact: Boolean,
): PositionInstant {
    // La durée du fichier n'est connue du lecteur que s'il lit déjà
    // l'épisode demandé.
    val dureeFichier = telecommande.position()?.takeIf { telecommande.infosEpisode()?.episode == episode }?.second
    // Playback starts at the same positionMs that is returned.
    return positionDansMonFichier(
        app = app,
        emission = e.id,
        episode = episode,
        tMs = tMs,
        exactLien = exact,
        dureeFichierMs = dureeFichier,
    ).also { telecommande.ecouterEpisodeA(e, episode, it.positionMs) }
}

/** Le libellé du moment, avec un avertissement quand il n'est pas exact. */
fun PositionInstant.libelle(): String = buildString {
    // The same flag drives both the prefix and the warning, so they always appear together.
    if (environ) append("Environ ")
    append(InstantPartage.libelleMoment(positionMs))
    append(
        if (environ) " : le moment exact n'est pas prouvé, on démarre un peu avant."
        else ".",
    )
}
