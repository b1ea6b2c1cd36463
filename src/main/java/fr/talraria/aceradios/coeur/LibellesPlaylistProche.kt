package fr.talraria.aceradios.coeur

/** Libellés de la proposition « playlist proche ». */
object LibellesPlaylistProche {
    /** Ligne de notification « Hors direct ». */
    fun ligneNotification(radio: String): String = "Hors direct · playlist proche de $radio"
}
