package fr.talraria.aceradios.ui.emissions

import androidx.compose.runtime.Composable
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
import fr.talraria.aceradios.coeur.emissions.ModeSuivi
import fr.talraria.aceradios.ui.Choix
import fr.talraria.aceradios.ui.DialogueChoix

/**
 * Dialogue permettant de choisir le mode de suivi des nouveaux épisodes d'une émission :
 * toujours le plus récent, les suites au fil de la parution, ou les suites depuis le plus ancien.
 * Le mode actuel est repéré.
 */
@Composable
fun ChoixModeEmission(
    emission: Emission,
    actuel: ModeSuivi? = null,
    choisir: (ModeSuivi) -> Unit,
    annuler: () -> Unit,
    libelleAnnuler: String = "Annuler",
) = DialogueChoix(
    titre = emission.nom,
    fermer = annuler,
    choix = listOf(
        entree(actuel, choisir, ModeSuivi.DERNIER,
            "Toujours le plus récent.", "mode-dernier"),
        entree(actuel, choisir, ModeSuivi.SUITE_MAINTENANT,
            "Les nouveaux épisodes, un par un, au fil de leur parution.", "mode-suite-maintenant"),
        entree(actuel, choisir, ModeSuivi.SUITE_DEBUT,
            "Du plus ancien disponible jusqu'au plus récent.", "mode-suite-debut"),
    ),
    annuler = libelleAnnuler,
    tagAnnuler = "mode-annuler",
) { }

/** Une entrée du menu : libellé (repère le mode actuel), description, et l'action de choix. */
private fun entree(
    actuel: ModeSuivi?,
    onChoisir: (ModeSuivi) -> Unit,
    mode: ModeSuivi,
    description: String,
    tag: String,
) = Choix(
    libelle = EmissionsDeDepart.libelle(mode) + if (mode == actuel) " (actuel)" else "",
    explication = description,
    tag = tag,
    action = { onChoisir(mode) },
)
