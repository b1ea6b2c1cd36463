package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.TitreAime
import kotlinx.coroutines.flow.FlowCollector

// Les titres aimés changent : les boutons sont mis à jour.
internal class TitresAimesCollector(private val service: LectureService) :
    FlowCollector<List<TitreAime>> {
    /**
     * The list content is ignored; any change only refreshes the buttons.
     */
    override suspend fun emit(value: List<TitreAime>) = service.majBoutons()
}
