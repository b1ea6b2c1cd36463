package fr.talraria.aceradios.coeur

/** Station instable remplacée par la lecture de la playlist proche, avec le libellé et le texte de retour. */
data class EtatPlaylistProche(val stationId: String, val stationNom: String, val titres: Int, val le: Long) {
    /**
     * Both texts are recomputed on each read, from stationNom alone.
     */
    val libelle: String get() = "$stationNom instable : lecture de la playlist proche"
    val retour: String get() = "Revenir à $stationNom"
}
