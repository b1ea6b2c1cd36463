package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneId

/**
 * Une station indisponible, avec son motif ([raison]), un libellé éventuel
 * ([detail]) et l'instant du début de l'indisponibilité en secondes ([depuis]).
 */
data class Indisponibilite(
    val raison: String,
    val detail: String? = null,
    val depuis: Long? = null,
) {
    /** Vrai si la raison n'est ni « hors service » ni « absente ». */
    val incertaine: Boolean
        get() = raison != HORS_SERVICE && raison != ABSENTE

    /** Ligne affichée : le libellé, suivi de la date courte jj/mm si elle est connue. */
    val texte: String
        get() {
            val libelle = detail ?: libelle(raison)
            // A null, zero or negative depuis adds nothing, so texte is then the bare label.
            val date = depuis?.takeIf { it > 0 }?.let {
                // Day and month follow the device's default time zone, so one instant can show a
                // different day elsewhere.
                val t = Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault())
                " \u00b7 depuis le %02d/%02d".format(t.dayOfMonth, t.monthValue)
            }.orEmpty()
            return libelle + date
        }

    companion object {
        const val HORS_SERVICE = "hors_service"
        const val ABSENTE = "absente"
        /**
         * Any unlisted raison falls back to the generic label.
         */
        fun libelle(raison: String) = when (raison) {
            HORS_SERVICE -> "Hors service"
            "anti_robot" -> "Bloquée par une protection anti-robot"
            "geobloquee" -> "Bloquée hors de son pays"
            ABSENTE -> "Plus disponible"
            "muette" -> "Station muette : aucun son reçu"
            "jeton_expire" -> "Accès expiré"
            else -> "Indisponible"
        }
    }
}
