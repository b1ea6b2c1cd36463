package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.DerniereEcoute
import fr.talraria.aceradios.coeur.Filtrage
import fr.talraria.aceradios.coeur.Filtres
import fr.talraria.aceradios.coeur.RechercheElargie
import fr.talraria.aceradios.coeur.Reprise
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.donnees.EtatCatalogue

/**
 * Contenu principal de l'accueil : le volet de navigation latéral éventuel,
 * la grille de stations et la fiche latérale éventuelle.
 */
@Composable
internal fun ContenuAccueil(
    marges: PaddingValues,
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    station: Station?,
    filtres: Filtres,
    favoris: Set<String>,
    lecture: EtatTelecommande,
    derniereEcoute: DerniereEcoute?,
    etatCatalogue: EtatCatalogue,
    vueGrille: VueGrille,
    afficherFiche: Boolean,
    lateral: Boolean,
    grille: LazyGridState,
    telecommande: Telecommande,
) {
    // Padding comes before fillMaxSize so the insets in marges are kept clear of content.
    Row(
        Modifier
            .padding(marges)
            .fillMaxSize(),
    ) {
        // Volet de navigation latéral, à gauche de la grille.
        if (lateral) {
            Surface(
                modifier =
                    Modifier
                        .width(280.dp)
                        .fillMaxHeight(),
                tonalElevation = 1.dp,
            ) {
                // With no catalogue loaded yet, the station count shown is 0.
                PanneauNavigation(
                    modele,
                    catalogue?.stations?.size ?: 0,
                    {},
                )
            }
        }
        // weight(1f) gives the grid whatever width is left once the 280 dp panel and the side
        // sheet are laid out, so it shrinks rather than pushing them off screen.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // La reprise n'est proposée que si rien n'est en lecture.
            val reprise =
                if (lecture.stationId != null) null else Reprise.station(derniereEcoute, catalogue)
            // The colour filter is forced to "aucun" before asking Filtrage, so the chosen colour
            // alone never changes partagesComplets. Only non-blank search text counts for
            // aFiltres; the group is passed separately.
            Grille(
                etatCatalogue = etatCatalogue,
                vueGrille = vueGrille,
                favoris = favoris,
                lecture = lecture,
                aFiltres = filtres.recherche.isNotBlank(),
                reprise = reprise,
                etat = grille,
                enEvidence = modele.enEvidence.collectAsStateWithLifecycle().value,
                partagesComplets = !Filtrage.afficher(filtres.copy(couleur = "aucun")),
                groupe = filtres.groupe,
                recherche = filtres.recherche,
                onOuvrirStation = { ouvrirRadios(modele, it) },
                onOuvrirPage = { ouvrirRadios(modele) },
                onOuvrir = {
                    modele.enEvidence.value = it.id
                    modele.ouvrirFiche(it.id)
                },
                onFavori = { modele.basculerFavori(it.id) },
                onEcouter = {
                    modele.enEvidence.value = it.id
                    telecommande.basculer(it)
                },
                onRetenter = modele::actualiser,
                onOptions = telecommande::ecouterFavoris,
                onElargirRecherche = { modele.changerFiltres(RechercheElargie.elargir(filtres)) },
                onSurprendre = { jAiDeLaChance(modele, telecommande) },
            )
        }
        // The sheet needs both a station and a loaded catalogue; while either is null it stays
        // hidden even when afficherFiche is true.
        if (afficherFiche && station != null && catalogue != null) {
            FicheLaterale(
                station = station,
                catalogue = catalogue,
                modele = modele,
                lecture = lecture,
                telecommande = telecommande,
            )
        }
    }
}
