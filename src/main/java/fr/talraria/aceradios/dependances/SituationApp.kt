package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.SituationDemarrage

/**
 * Le contenu présent au démarrage, lu à chaque appel dans les services de [app] : favoris,
 * récentes, écoutes, titres aimés, et l'enrôlement (un jeton pour le site courant).
 */
internal fun situationDemarrage(app: RadiosApp): SituationDemarrage = SituationDemarrage(
    favoris = app.reglages.favoris.value.size,
    recentes = app.reglages.recentes.value.size,
    ecoutes = app.ecoutes.liste.value.size,
    titresAimes = app.aimes.liste.value.size,
    enrole = app.site.jeton() != null,
)
