@file:JvmName("InstantCourantKt")

package fr.talraria.aceradios.ui.emissions

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.emissions.InstantPartage
import fr.talraria.aceradios.coeur.emissions.PubInstant
import fr.talraria.aceradios.emissions.episodeGarde
import fr.talraria.aceradios.ui.Telecommande
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fabrique un repère à partir d'un instant OBSERVÉ : la position du fichier, les
 * plages gardées pour l'épisode s'il en a, la durée lue sur le fichier et la
 * durée annoncée de l'épisode.
 */
suspend fun instantDe(
    app: RadiosApp,
    emission: String,
    episode: String,
    titre: String,
    positionMs: Long,
    dureeMs: Long,
): InstantCourant = withContext(Dispatchers.IO) {
    val plages = app.emissions.plagesFichier?.gardees(episode)
        ?.map { PubInstant(it.debutMs, it.finMs, it.exacte) }
    // Zero or negative means the file duration is unknown, passed on as null rather than 0.
    val duree = dureeMs.takeIf { it > 0 }
    // The announced duration is in seconds, converted to ms: 3600 s gives 3 600 000 ms. Zero
    // counts as unknown.
    val annonce = app.emissions.episodeGarde(emission, episode)
        ?.dureeS?.takeIf { it > 0 }?.let { it * 1000 }
    val repere = InstantPartage.versRepere(positionMs, plages, duree, annonce)
    // Without a link key the instant is still shown, with a null link.
    val lien = if (InstantPartage.cleDeLien(episode)) {
        InstantPartage.faireLien(
            "https://webradio.example", episode, repere.tMs, repere.exact, duree, annonce,
        )
    } else null
    InstantCourant(emission, episode, titre, positionMs, repere, duree, annonce, lien)
}

/**
 * Variante de [instantDe] qui lit elle-même la position et la durée sur la
 * télécommande — à condition que **l'unité en écoute soit bien cet épisode**.
 * Sinon, position et durée valent 0.
 */
suspend fun instantDeLEpisode(
    app: RadiosApp,
    t: Telecommande,
    emission: String,
    episode: String,
    titre: String,
): InstantCourant {
    val infos = t.infosEpisode()
    // The position is read only when both emission and episode match what is playing. Otherwise
    // the zeros passed on make the duration null.
    val mesure = if (infos != null && infos.episode == episode && infos.emission == emission) t.position() else null
    return instantDe(app, emission, episode, titre, mesure?.first ?: 0, mesure?.second ?: 0)
}
