package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import fr.talraria.aceradios.coeur.ContextePartage
import fr.talraria.aceradios.coeur.PartageTitre
import fr.talraria.aceradios.coeur.RequeteMorceau
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.getRadios

/**
 * Ouverture du morceau courant : [ouvrir] lance la demande, [inconnu] indique
 * si le morceau n'est pas reconnu, et [Dialogue] compose le ou les dialogues
 * associés.
 */
class OuvertureMorceau(
    private val ouvrirFn: () -> Unit,
    val inconnu: Boolean,
    private val dialogue: @Composable () -> Unit,
) {
    /** Demande d'ouverture du morceau courant. */
    fun ouvrir() = ouvrirFn()

    /** Dialogue(s) à composer. */
    @Composable
    fun Dialogue() = dialogue()
}

/** Ouverture d'un morceau partagée par les listes de morceaux.
 * La requête est ordonnée avec les morceaux aimés comme contexte. Sauf réglage « ouvrir
 * directement », l'ouverture affiche une feuille du morceau.
 * À appeler dans un contexte Composable : la feuille vit dans l'état du composant appelant. */
@Composable
fun rememberOuvertureMorceau(
    artisteAffiche: String,
    titreAffiche: String,
    videoId: String?,
): OuvertureMorceau {
    val contexte = LocalContext.current
    val radios = getRadios(contexte)
    var affiche by remember { mutableStateOf(false) }
    // Interprète et titre de la requête, recalculés quand les valeurs affichées changent.
    val (artiste, titre) = remember(artisteAffiche, titreAffiche) {
        // The liked list is read only when the displayed artist or title changes. A change to that
        // list alone keeps the earlier request. Only the first element of the result is used.
        val requete = PartageTitre.ordonner(
            Titre(artisteAffiche, titreAffiche),
            ContextePartage(aimes = radios.aimes.liste.value.map { Titre(it.artiste, it.titre) }),
            artisteAffiche.isNotBlank(),
        ).first
        requete.artiste to requete.titre
    }
    val ouvrir = remember(radios, contexte, artiste, titre, videoId) {
        {
            // The preference is read on each call, not when the lambda is remembered, so a changed
            // setting applies without recomposition.
            if (radios.reglages.ouvrirDirect.value) {
                ouvrirMorceau(contexte, adresseMorceau(artiste, titre, videoId))
            } else {
                // Sinon, la feuille du morceau s'affiche.
                affiche = true
            }
        }
    }
    /**
     * Setting the flag alone shows nothing. The sheet appears only where this overlay is invoked,
     * and closing it clears the flag.
     */
    val contenu: @Composable () -> Unit = {
        if (affiche) {
            FeuilleMorceau(artiste, titre, videoId, fermer = { affiche = false })
        }
    }
    return OuvertureMorceau(
        ouvrirFn = ouvrir,
        inconnu = RequeteMorceau.interpreteInconnu(artiste, titre),
        dialogue = contenu,
    )
}
