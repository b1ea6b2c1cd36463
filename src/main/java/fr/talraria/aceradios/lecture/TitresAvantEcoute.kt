package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.PlanTitres
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.TitreAvantAccroche
import fr.talraria.aceradios.reseau.ClientApiRadios
import kotlinx.coroutines.withTimeoutOrNull

/** Les titres d'une station qu'on n'a pas encore entendue.
 *
 * Trois étages, dans l'ordre :
 *  - l'en-cours du site de la station ;
 *  - l'API de titres de la station, quand elle en a une ;
 *  - l'historique persisté de la station. */
class TitresAvantEcoute(private val svc: LectureService) {

    /** Le titre probable d'une station, et son année quand il vient du site. */
    suspend fun titreSansEcouter(s: Station): Pair<Titre, Int?>? {
        val app = svc.getRadios()
        // Current time in seconds, taken once so both choices below are judged against the same
        // instant.
        val l = System.currentTimeMillis() / 1000

        // The site lookup is capped at 3 s. A timeout or a failure both give null, so the API and
        // history stages still run.
        val site = withTimeoutOrNull(3_000) {
            runCatching {
                app.enCours.demander(listOf(s.id))
                app.enCours.titres.value[s.id]
            }.getOrNull()
        }

        // Only the site can supply a year, so it is returned just on this path.
        TitreAvantAccroche.choisir(site, null, null, l)?.let { return it to site?.annee }

        // À défaut du site : l'API de titres, confrontée au dernier titre de
        // l'historique de la station.
        val source = PlanTitres.pour(s, app.catalogue.idsRadioFrance).api
        // Stations without a titles API skip the call. Otherwise it is capped at 4 s, and failure
        // gives null.
        val api = source?.let { withTimeoutOrNull(4_000) { runCatching { ClientApiRadios.lire(s, it)?.first?.enCours }.getOrNull() } }
        val historique = app.historique.station(s.id).firstOrNull()

        TitreAvantAccroche.choisir(null, api, historique, l)?.let { return it to null }
        return null
    }
}
