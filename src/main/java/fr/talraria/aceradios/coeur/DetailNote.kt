package fr.talraria.aceradios.coeur

/**
 * Détail d'une station : barème, note composite, axes, critères, méthode et
 * avertissements.
 */
data class DetailNote(
    val station: String,
    val bareme: String?,
    val note: NoteStation?,
    val mesureLe: String?,
    val etatMesure: String?,
    val axes: List<AxeNote>,
    val criteres: List<CritereNote>,
    val methode: String?,
    val signaler: String?,
)
