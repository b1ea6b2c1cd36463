package fr.talraria.aceradios.lecture

/**
 * Référence vers [surListeNrj], appelée à chaque nouvelle liste NRJ.
 */
internal fun SuiviTitres.boucleNrjAudio(): () -> Unit = this::surListeNrj
