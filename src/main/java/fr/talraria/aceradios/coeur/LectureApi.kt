package fr.talraria.aceradios.coeur

/**
 * Lecture décodée d'une station : [enCours] est le titre à afficher (nul si
 * l'API n'en a servi aucun), [historique] les titres précédents et [attente]
 * le délai associé (0 en direct).
 */
data class LectureApi(
    val enCours: Titre?,
    val historique: List<Titre>,
    val attente: Long,
)
