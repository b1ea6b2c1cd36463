package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Le titre courant change : l'affichage suit sa clé, puis les boutons sont mis à jour.
internal class TitreCourantCollector(private val service: LectureService) :
    FlowCollector<TitreCourant?> {
    override suspend fun emit(value: TitreCourant?) {
        // A null value, or one without titre, gives surTitre a null key.
        EtatLecture.affichage.update { etat -> etat.surTitre(value?.titre?.cle) }
        service.majBoutons()
    }
}
