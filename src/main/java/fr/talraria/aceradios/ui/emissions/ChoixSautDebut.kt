package fr.talraria.aceradios.ui.emissions

import androidx.compose.runtime.Composable
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.ui.Choix
import fr.talraria.aceradios.ui.DialogueChoix

/**
 * Sélecteur du nombre de secondes à sauter au début.
 * @param actuel saut déjà défini (secondes, 0 = aucun).
 */
@Composable
fun ChoixSautDebut(
    nom: String,
    actuel: Int,
    choisir: (Int) -> Unit,
    annuler: () -> Unit,
) = DialogueChoix(
    titre = nom,
    onFermer = annuler,
    choix = SuiviEmission.SAUTS_PROPOSES.map { secondes ->
        val libelle = (if (secondes == 0) "Ne rien sauter" else "Sauter les $secondes premières secondes") +
            if (secondes == actuel) " (actuel)" else ""
        // One entry per value of SAUTS_PROPOSES, in order; tags carry the seconds so each is
        // distinct. An actuel outside the list marks no entry.
        Choix(libelle, tag = "saut-$secondes", action = { choisir(secondes) })
    },
    libelleAnnuler = "Annuler",
    tagAnnuler = "saut-annuler",
) { }
