package fr.talraria.aceradios.coeur.emissions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Le réglage du signalement des nouveaux épisodes : [actif], [intervalleS] entre deux signalements, et
 * [canalS], l'attente avant de relire le canal quand le serveur n'en donne pas.
 */
data class ParametresSignalement(
    val actif: Boolean = true,
    val intervalleS: Long = 3_600L,
    val canalS: Long = 60L,
) {
    /** L'attente avant de relire le canal : celle du serveur si elle est positive, au plus une heure. */
    fun delaiCanalS(reluDansS: Long?): Long = (reluDansS?.takeIf { it > 0 } ?: canalS).coerceAtMost(3_600L)

    companion object {
        /** `actif`, `intervalle_s`, `canal_s` ; une valeur absente ou illisible garde le défaut. */
        fun depuis(o: JsonObject): ParametresSignalement {
            val defaut = ParametresSignalement()
            fun nombre(cle: String) = (o[cle] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 }
            return ParametresSignalement(
                actif = (o["actif"] as? JsonPrimitive)?.booleanOrNull ?: defaut.actif,
                intervalleS = nombre("intervalle_s") ?: defaut.intervalleS,
                canalS = nombre("canal_s") ?: defaut.canalS,
            )
        }
    }
}
