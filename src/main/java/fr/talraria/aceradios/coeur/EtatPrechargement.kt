/*
 * Preloading status as a sealed set of four cases, which libelle turns into labels.
 */
package fr.talraria.aceradios.coeur

/** Statut du préchargement et son libellé. */
sealed interface EtatPrechargement {
    data class Connexion(val station: String) : EtatPrechargement
    data class Pret(val station: String) : EtatPrechargement
    data class EnPause(val station: String) : EtatPrechargement
    data class EnAttente(val raison: String) : EtatPrechargement

    /**
     * The when is exhaustive over the sealed cases. nom maps the stored station string to the name
     * shown, and EnAttente never calls it.
     */
    fun libelle(nom: (String) -> String): String = when (this) {
        is Pret -> "Préchargé : ${nom(station)} · prêt"
        is Connexion -> "Préchargé : ${nom(station)} · connexion…"
        is EnPause -> "Préchargé : ${nom(station)} · en pause (données mobiles)"
        is EnAttente -> "Préchargement en attente ($raison)"
    }
}
