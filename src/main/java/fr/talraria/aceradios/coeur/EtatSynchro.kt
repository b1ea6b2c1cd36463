package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * État sérialisable de la synchro : tous les champs sont optionnels et prennent
 * leur valeur par défaut s'ils manquent.
 */
@Serializable
data class EtatSynchro(
    val curseur: Long = 0,
    val generation: String? = null,
    /** Radios déjà connues, par id. */
    val connus: Map<String, Connu> = emptyMap(),

    val derniere: Long? = null,
    val erreur: String? = null,

    /** Synchro activée ; par défaut `true`. */
    val actif: Boolean = true,
    val site: String? = null,
    val pasAvant: Long = 0L,
    /** Par défaut `false`. */
    val suiviRefuse: Boolean = false,
)
