package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.texte
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pourquoi une émission précise ne peut pas être suivie : éditeur, raison,
 * dates de constat et de vérification, ou texte libre qui prime sur le reste.
 */
data class Blocage(
    val editeur: String? = null,
    val raison: String? = null,
    val constateLe: String? = null,
    val verifieLe: String? = null,
    val texte: String? = null,
) {
    /** Message à montrer à l'utilisateur, ou null s'il n'y a rien à dire. */
    fun libelle(): String? {
        // Free text overrides every other field, even when editeur and raison are set.
        texte?.let { return it }
        // Only the first 10 characters, the date part of an ISO timestamp, are parsed. An
        // unparsable date is dropped without error.
        val quand = constateLe?.let(::jour)?.let { " (constaté le $it)" } ?: ""
        return when {
            editeur != null && raison != null -> "$editeur : $raison$quand"
            raison != null -> "$raison$quand"
            editeur != null -> "$editeur ne publie pas ce programme en podcast$quand"
            else -> null
        }
    }

    companion object {
        /** Aucun podcast connu pour le programme. */
        const val INCONNU = "Pas de podcast connu pour ce programme"
        /** L'émission aurait pu se rattraper, mais ce jour précis n'existe pas. */
        const val AUCUN_REPLAY = "Pas de replay publié ce jour-là"

        fun lire(o: JsonObject?): Blocage? {
            if (o == null) return null
            val b = Blocage(
                editeur = texte(o, "editeur")?.takeIf { it.isNotBlank() },
                raison = texte(o, "raison")?.takeIf { it.isNotBlank() },
                constateLe = texte(o, "constate_le")?.takeIf { it.isNotBlank() },
                verifieLe = texte(o, "verifie_le")?.takeIf { it.isNotBlank() },
                texte = texte(o, "texte")?.takeIf { it.isNotBlank() },
            )
            // An object whose fields yield no label, such as one with only verifie_le, gives null.
            // So every Blocage read here has something to show.
            return b.takeIf { it.libelle() != null }
        }

        /** Libellé du blocage s'il y en a un, sinon le message par défaut. */
        fun explication(rapprochee: Boolean, blocage: Blocage?): String =
            blocage?.libelle() ?: if (rapprochee) AUCUN_REPLAY else INCONNU

        private fun jour(iso: String): String? {
            val d = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() ?: return null
            // Day and month are zero-padded to two digits.
            return "%02d/%02d/%d".format(d.dayOfMonth, d.monthValue, d.year)
        }

        /**
         * Null fields are omitted, under the same keys lire reads back.
         */
        fun ecrire(b: Blocage) = buildJsonObject {
            b.editeur?.let { put("editeur", it) }
            b.raison?.let { put("raison", it) }
            b.constateLe?.let { put("constate_le", it) }
            b.verifieLe?.let { put("verifie_le", it) }
            b.texte?.let { put("texte", it) }
        }
    }
}
