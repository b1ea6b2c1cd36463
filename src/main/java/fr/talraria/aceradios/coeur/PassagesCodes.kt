package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * Historique local des passages de codes internes détectés sur chaque station, plafonné à
 * [PAR_STATION] passages par station.
 */
class PassagesCodes private constructor(
    private val parStation: MutableMap<String, MutableList<PassageCode>>,
) {

    constructor() : this(mutableMapOf())

    /** Les passages détenus pour une station, du plus récent au plus ancien. */
    fun station(id: String): List<PassageCode> = parStation[id]?.toList() ?: emptyList()

    /**
     * Enregistre un passage. Si une entrée identique (même famille, même code, et un début à moins
     * de [MEME_CODE] secondes) existe déjà, rien n'est ajouté. Au-delà de [PAR_STATION], les plus
     * anciens passages sont retirés.
     *
     * @return `true` si le passage a été enregistré.
     */
    fun noter(stationId: String, famille: String, code: String, debut: Long): Boolean {
        val liste = parStation.getOrPut(stationId) { mutableListOf() }
        // Duplicates are checked only within this station, in either time direction: with an entry
        // at 1000, a start at 1500 is refused (500 < 600) and one at 1600 is kept.
        if (liste.any { it.famille == famille && it.code == code && abs(it.debut - debut) < MEME_CODE }) {
            return false
        }
        liste.add(PassageCode(famille = famille, code = code, debut = debut))
        // Keeps newest first, so removing the last index drops the oldest passage, and station()
        // returns this order.
        if (liste.size > 1) liste.sortByDescending { it.debut }
        while (liste.size > PAR_STATION) liste.removeAt(liste.lastIndex)
        return true
    }

    /** Retire les passages dont le code a expiré ([maintenant] − [PassageCode.debut] > [DUREE]). */
    fun purger(maintenant: Long) {
        // DUREE is 2,592,000 seconds; a passage exactly that old is kept because the test is
        // strict.
        parStation.values.forEach { liste -> liste.removeAll { maintenant - it.debut > DUREE } }
        // Stations left with no passage are dropped, so they are not serialised.
        parStation.entries.removeAll { it.value.isEmpty() }
    }

    /** JSON persistable ({"stations": {…}}). */
    fun serialiser(): String {
        val corps = parStation.mapValues { it.value.toList() }
        return getJson().encodeToString(Etat.serializer(), Etat(corps))
    }

    companion object {
        /** Plafond par station. */
        const val PAR_STATION = 300

        /** Au-delà de ce délai, un code est retiré de l'historique. */
        const val DUREE: Long = 30 * 24 * 3600

        /** Deux codes de même nom démarrant à moins de ce délai valent un seul enregistrement. */
        const val MEME_CODE = 600L

        /** Reconstruit un historique depuis son JSON ; un texte absent, vide ou illisible donne un historique vide. */
        fun charger(texte: String?): PassagesCodes {
            if (texte.isNullOrBlank()) return PassagesCodes()
            val etat = runCatching { getJson().decodeFromString(Etat.serializer(), texte) }.getOrNull()
                ?: return PassagesCodes()
            // Stored lists are re-sorted and capped on load, so they follow the same order and
            // limit as noter().
            val map = etat.stations.mapValues { (_, v) ->
                v.sortedByDescending { it.debut }.take(PAR_STATION).toMutableList()
            }.toMutableMap()
            return PassagesCodes(map)
        }
    }

    @Serializable
    private data class Etat(val stations: Map<String, List<PassageCode>>)
}
