package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.MembreReseau

/** Résultat d'une demande d'ajout : émission prête, réseau à choisir ou échec. */
sealed interface ResultatAjout {
    data class Pret(
        val emission: Emission,
    ) : ResultatAjout

    /**
     * The link points to a network, and the user must pick one member of liste before anything is
     * added.
     */
    data class Reseau(
        val nom: String,
        val liste: List<MembreReseau>,
    ) : ResultatAjout

    data class Echec(
        val message: String,
    ) : ResultatAjout
}
