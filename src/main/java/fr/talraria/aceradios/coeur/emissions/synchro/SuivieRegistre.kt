package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.entier
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Lecture des horodatages et comparaison des réglages d'une carte. */
object SuivieRegistre {
    /** Champs de réglages d'une carte. */
    val CHAMPS_REGLAGES = listOf(
        "flux", "titre", "id", "mode", "depuis", "priorite",
        "saut_debut_s", "vitesse_pct", "reglages_maj",
    )

    /** Horodatage des réglages, 0 s'il est absent. */
    fun reglagesMaj(d: JsonObject): Long = d.entier("reglages_maj") ?: 0L

    /** Horodatage du curseur, 0 s'il est absent. */
    fun curseurMaj(d: JsonObject): Long = d.entier("curseur_maj") ?: 0L

    /** Repère de passe, 0 s'il est absent. */
    fun passeJusqua(d: JsonObject): Long = d.entier("passe_jusqua") ?: 0L

    /** max des deux horodatages : la « fraîcheur » de la carte. */
    fun maj(d: JsonObject): Long = maxOf(reglagesMaj(d), curseurMaj(d))

    /**
     * Réglages identiques (toutes clés, horodatage de réglages **exclu**) ;
     * une clé absente vaut JsonNull.
     */
    fun memesReglages(a: JsonObject, b: JsonObject): Boolean {
        // The timestamp is skipped, so cards with the same settings saved at different times still
        // match. A missing key equals an explicit null, so {"mode": null} matches {}. Keys outside
        // CHAMPS_REGLAGES, such as curseur_maj, are ignored.
        return CHAMPS_REGLAGES
            .filter { it != "reglages_maj" }
            .all { (a[it] ?: JsonNull) == (b[it] ?: JsonNull) }
    }
}
