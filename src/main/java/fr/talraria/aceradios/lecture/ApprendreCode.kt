package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.Station

/**
 * Apprentissage d'un code : note d'abord le code reconnu sur ce morceau, puis, si une source
 * est connue et que le code n'a pas déjà été essayé, note l'essai et, si l'apprentissage est
 * activé, envoie l'observation. Les échecs de [noterReconnu] et de l'envoi sont ignorés.
 */
internal suspend fun SuiviTitres.apprendreCode(
    source: String?, fam: String, code: String, a: String, ti: String, station: Station,
    confiance: Int?,
) {
    // Ce code a été reconnu sur ce morceau.
    runCatching { app.codes.noterReconnu(fam, code, a, ti) }
    // Sans source, pas de code à apprendre.
    if (source == null) return
    // Code déjà essayé : on ne le renvoie pas.
    if (app.codes.dejaEssaye(fam, code)) return
    // Recorded before the learning check, so a code seen while learning is off counts as tried and
    // is never sent later, even once learning is on.
    app.codes.noterEssai(fam, code)
    if (!app.codes.apprendre) return
    runCatching { app.codes.envoyer(fam, station.id, code, a, ti, source, score = confiance) }
}
