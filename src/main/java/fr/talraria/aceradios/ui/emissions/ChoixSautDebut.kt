package fr.talraria.aceradios.ui.emissions

import androidx.compose.runtime.Composable
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.ui.Choix
import fr.talraria.aceradios.ui.DialogueChoix

/**
 * Sélecteur du nombre de secondes à sauter au début.
 * @param courant saut déjà défini (secondes, 0 = aucun).
 */
@Composable
fun ChoixSautDebut(
    nom: String,
    courant: Int,
    choisir: (Int) -> Unit,
    annuler: () -> Unit,
) = DialogueChoix(
    titre = nom,
    fermer = annuler,
    choix = SuiviEmission.SAUTS_PROPOSES.map { secondes ->
        val libelle = (if (secondes == 0) "Ne rien sauter" else "Sauter les $secondes premières secondes") +
            if (secondes == courant) " (actuel)" else ""
        // One entry per value of SAUTS_PROPOSES, in order; tags carry the seconds so each is
        // distinct. A courant outside the list marks no entry.
        Choix(libelle, tag = "saut-$secondes", action = { choisir(secondes) })
    },
    annuler = "Annuler",
    tagAnnuler = "saut-annuler",
) { }
