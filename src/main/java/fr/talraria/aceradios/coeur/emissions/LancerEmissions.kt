package fr.talraria.aceradios.coeur.emissions

/**
 * Élection du service à démarrer au lancement de l'app : le service [derniere]
 * s'il est encore en cours ; sinon, en ne gardant qu'**une émission par groupe
 * de journal** (la première de chaque groupe), la première qui a un épisode
 * à écouter dans l'ordre de la liste.
 */
object LancerEmissions {
    fun quelle(candidats: List<CandidatLancement>, derniere: String?): String? {
        val groupes = HashSet<String>()
        val uniques = candidats.filter {
            val groupe = it.groupeJournal
            // add returns false once a group has been seen, so only its first member stays;
            // ungrouped candidates always pass.
            groupe == null || groupes.add(groupe)
        }
        // This is checked on the full list, so any group member can be resumed.
        candidats.firstOrNull { it.id == derniere && it.enCours }?.id?.let { return it }
        return uniques.firstOrNull { it.aEcouter }?.id
    }
}
