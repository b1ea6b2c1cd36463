/*
 * Shows a dialog for a received instant link and offers the actions that fit where its episode
 * stands. A keyed effect first looks the link's key up among the followed shows and, only if that
 * fails, in the site catalogue analyses. Those two lookups feed two pieces of remembered state.
 * The choice list and the explanatory texts are derived from that state on every recomposition.
 * The site-page choice is always offered last.
 */
package fr.talraria.aceradios.ui

import android.widget.Toast
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import fr.talraria.aceradios.coeur.emissions.InstantPartage
import fr.talraria.aceradios.coeur.emissions.LienInstant
import fr.talraria.aceradios.emissions.EpisodeDeLien
import fr.talraria.aceradios.emissions.episodeDeCle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.liens.LienInstantRecu
import fr.talraria.aceradios.liens.PasserLaMain
import fr.talraria.aceradios.ui.emissions.ecouterInstant
import fr.talraria.aceradios.ui.emissions.libelle
import kotlinx.coroutines.launch

/**
 * Consulter une adresse d'instant reçue : sur une émission qu'on suit,
 * écouter à partir de ce moment ; sur une émission du catalogue du site
 * qu'on ne suit pas, ouvrir sa fiche sur cet épisode ; sur un épisode hors
 * catalogue, ouvrir sa page sur le site.
 */
@Composable
internal fun DialogueInstantRecu(
    lien: LienInstant,
    telecommande: Telecommande,
    fermer: () -> Unit,
) {
    val depot = getRadios(LocalContext.current)
    val contexte = LocalContext.current
    val hors = rememberCoroutineScope()
    // Keyed on the link, so a new link resets both states to null; until the effect finishes, the
    // dialog renders as if the episode were not followed.
    val episode = remember(lien) { mutableStateOf<EpisodeDeLien?>(null) }
    // L'émission du catalogue du site à laquelle l'épisode appartient : à
    // défaut de le jouer, on peut l'ouvrir là où il se trouve.
    val identifiantCatalogue = remember(lien) { mutableStateOf<String?>(null) }

    // Restarts for each new link and is cancelled if the dialog leaves composition, so a stale
    // lookup cannot overwrite the state of a newer link.
    LaunchedEffect(lien) {
        episode.value = depot.emissions.episodeDeCle(lien.cle)
        // Seulement si l'épisode n'est dans aucune émission suivie : c'est
        // le seul cas où cette information change quelque chose.
        if (episode.value == null) {
            // Stays null when analyses is null, when no show matches the key, or when trouver does
            // not find the matched identifier; only an identifier that trouver resolves enables
            // the catalogue choice.
            identifiantCatalogue.value = depot.emissions.analyses
                ?.emissionDeLien(lien.cle)
                ?.takeIf { depot.emissions.trouver(it) != null }
        }
    }

    // For example, an inexact link gets "environ " placed before the label from libelleMoment, and
    // the body text then reads "À environ …".
    val moment = buildString {
        if (!lien.exact) append("environ ")
        append(InstantPartage.libelleMoment(lien.tMs))
    }
    // Reading the state here makes the dialog recompose once the lookup fills it, switching the
    // choices and texts.
    val suivi = episode.value

    DialogueChoix(
        titre = "Un instant partagé",
        fermer = fermer,
        choix = buildList {
            // The listen choice and the catalogue choice exclude each other, so the list holds two
            // choices at most.
            if (suivi != null) {
                add(
                    Choix(
                        libelle = "Écouter à ce moment",
                        tag = "instant-recu-ecouter",
                        action = {
                            val trouve = episode.value
                            if (trouve != null) {
                                // Runs in the dialog's own scope, so closing the dialog before
                                // playback starts cancels the coroutine, and no toast or second
                                // fermer call follows. The episode is re-read at click time rather
                                // than captured from suivi.
                                hors.launch {
                                    val position = ecouterInstant(
                                        telecommande,
                                        depot,
                                        trouve.emission,
                                        trouve.episode.id,
                                        lien.tMs,
                                        exact = lien.exact,
                                    )
                                    // The toast shows the label of the position that
                                    // ecouterInstant returned, and the dialog closes only after
                                    // that call has completed.
                                    Toast.makeText(
                                        contexte,
                                        position.libelle(),
                                        Toast.LENGTH_LONG,
                                    ).show()
                                    fermer()
                                }
                            }
                        },
                    ),
                )
            } else if (identifiantCatalogue.value != null) {
                // L'épisode n'est dans aucune émission suivie, mais il est au
                // catalogue du site : on ouvre la fiche de son émission, sur
                // l'épisode.
                add(
                    Choix(
                        libelle = "Ouvrir la fiche de l'émission",
                        tag = "instant-recu-fiche",
                        action = {
                            identifiantCatalogue.value?.let {
                                // The dialog is closed even when the identifier has become null in
                                // the meantime.
                                Navigation.depuisExterieur(
                                    Destination.ficheEmissionInstant(
                                        it,
                                        lien,
                                    ),
                                )
                            }
                            fermer()
                        },
                    ),
                )
            }
            // Added in every case, so the dialog always offers at least this choice.
            add(
                Choix(
                    libelle = "Ouvrir la page du site",
                    tag = "instant-recu-site",
                    action = {
                        PasserLaMain.passer(
                            contexte,
                            LienInstantRecu.pageDuSite(lien),
                            null,
                        )
                        fermer()
                    },
                ),
            )
        },
        annuler = "Fermer",
    ) {
        // Falls back to a generic title while no followed episode is known, including during the
        // initial lookup.
        Text(
            text = suivi?.episode?.titre ?: "Épisode du catalogue du site",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "À $moment.",
            modifier = Modifier.testTag("instant-recu-moment"),
            style = MaterialTheme.typography.bodyLarge,
        )
        // Explains why listening is not offered, with wording chosen by whether the catalogue
        // lookup found the show.
        if (suivi == null) {
            Text(
                text = if (identifiantCatalogue.value != null) {
                    "Cette émission est au catalogue mais vous ne la suivez " +
                        "pas : sa fiche s'ouvre sur l'épisode, et vous " +
                        "appuyez sur ▶ quand vous voulez. Rien n'est " +
                        "téléchargé avant."
                } else {
                    "Cet épisode n'est dans aucune émission que vous suivez, " +
                        "ni au catalogue : la page du site dit s'il existe " +
                        "encore. Rien n'est téléchargé."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (!lien.exact) {
            // Shown only for a followed episode whose link is not exact, matching the "environ"
            // prefix in the moment text.
            Text(
                text = "Les pubs changent d'une copie à l'autre : le moment " +
                    "n'est pas prouvé, on démarrera environ 5 s avant.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
