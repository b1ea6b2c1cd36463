package fr.talraria.aceradios.coeur

/**
 * Filtre du classement des stations : période, groupe ou station, et restriction aux
 * stations musicales.
 */
data class FiltreClassement(
    val periode: PeriodeClassement = PeriodeClassement.DEFAUT,
    /** Id de groupe restreignant le classement à ses stations, ou `null` : sans objet. */
    val groupe: String? = null,
    val station: String? = null,
    /** Restreint le classement aux stations musicales ; non par défaut. */
    val musicales: Boolean = false,
) {
    /** Choisir une station sort du mode groupe : un seul choix à la fois, ou rien du tout. */
    fun avecStation(id: String?): FiltreClassement =
        copy(station = id, groupe = if (id != null) null else groupe)

    /** Choisir un groupe sort du mode station, symétrique de [avecStation]. */
    fun avecGroupe(id: String?): FiltreClassement =
        copy(groupe = id, station = if (id != null) null else station)
}
