package fr.talraria.aceradios.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.SubcomposeAsyncImage
import fr.talraria.aceradios.R
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.Adresses
import fr.talraria.aceradios.coeur.Annee
import fr.talraria.aceradios.coeur.CodesTitres
import fr.talraria.aceradios.coeur.Coeur
import fr.talraria.aceradios.coeur.EtatCoeur
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.lecture.EtatLecture

/**
 * Panneau « morceau en cours » : jaquette, infos et actions, côte à côte si [horizontal], sinon
 * l'un sous l'autre. [courante] = cette station est celle en lecture.
 */
@Composable
fun BlocEnCours(
    s: Station,
    cours: InfosEnCours?,
    modele: RadiosViewModel,
    taille: Dp,
    horizontal: Boolean,
    courante: Boolean,
    /** Ligne sous le titre quand aucun morceau n'est affiché. */
    sousTitre: String? = null,
    /** Affiche « Reconnaître », le bandeau d'attente et le bouton de minuterie pour la station lue. */
    secondaires: Boolean = true,
    /** Seul le panneau d'infos est affiché, sans jaquette. */
    compact: Boolean = false,
) {
    // En publicité, aucune émission n'est affichée.
    val pub = enPub(courante)
    // During an advert the emission is dropped, so the track or the advert mention shows instead.
    val emission = emissionAffichee(s, cours, courante).takeUnless { pub }
    // L'émission remplace le morceau en cours dans le panneau.
    val afficheCours = if (emission != null) null else cours
    // Tranche parlée de la station lue : pas d'extrait en cours.
    val radioParlee = courante && trancheParlee(s)

    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED.
    val aimes by modele.aimes.collectAsStateWithLifecycle()
    val aime = afficheCours != null &&
        Coeur.etat(Titre(afficheCours.artiste, afficheCours.titre), aimes) == EtatCoeur.AIME

    val panneauJaquette = @Composable {
        Box(Modifier.size(taille)) {
            // The track's cover wins over the emission image. In practice only one of them can be
            // non-null.
            val image = afficheCours?.jaquette ?: emission?.image
            Jaquette(image, s, Modifier.fillMaxSize().shadow(6.dp, RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp)))
            // Logo de la station en incrustation quand une vraie jaquette occupe le panneau.
            if (afficheCours?.jaquette != null || emission?.image != null) {
                Logo(
                    s,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .size(taille / 5)
                        .clip(RoundedCornerShape(8.dp)),
                )
            }
        }
    }

    // Résultat inutilisé : seul l'accès au dépôt de l'application compte ici.
    getRadios(LocalContext.current)
    val favoris by modele.favoris.collectAsStateWithLifecycle()
    // The link comes only from a liked entry matching the normalised artist/title key. It is null
    // if the track is not liked or has no link.
    val lien = afficheCours?.let { c ->
        aimes.find { it.cle == Normalisation.cleAime(c.artiste, c.titre) }?.youtube
    }
    // Called on every composition, with empty strings when no track is shown. Opening is then
    // disabled and its dialogue is not composed.
    val ouverture = rememberOuvertureMorceau(afficheCours?.artiste ?: "", afficheCours?.titre ?: "", lien)
    // This flag is lost if the panel leaves composition, which closes the dialogue.
    var minuterie by remember { mutableStateOf(false) }
    // annee stays null when no track is shown.
    val annee = afficheCours?.let { anneeTitre(it.artiste, it.titre) }
    // (station, code) du morceau non identifié en lecture.
    val codeInconnu by EtatLecture.codeInconnu.collectAsStateWithLifecycle()

    // The title falls back from the track, to the emission, to the station name.
    val titrePanneau = afficheCours?.titre ?: emission?.titre ?: s.nom

    val panneauInfos = @Composable {
        Column(Modifier.widthIn(max = 560.dp), horizontalAlignment = if (horizontal) Alignment.Start else Alignment.CenterHorizontally) {
            // Mention du statut des infos : dernier titre connu, titre reconnu, sinon rien.
            if (afficheCours != null && afficheCours.dernier) {
                Text("Dernier titre", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else if (afficheCours != null && afficheCours.reconnu) {
                Text("Reconnu", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.testTag("mention-reconnu"))
            }
            Text(
                titrePanneau + Annee.suffixe(annee),
                style = if (taille >= 200.dp) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Sous-titre :
            // - morceau avec artiste → l'artiste ;
            // - émission → son sous-titre, ou « Émission en cours » ;
            // - aucun morceau → [sousTitre], la mention de publicité, le libellé du code
            //   inconnu de cette station, ou « Aucun titre en cours connu » ;
            // - sinon → « interprète inconnu ».
            val sousTitreAffiche = when {
                // When afficheCours is null, artiste is null and isNullOrEmpty() is true, so this
                // branch is skipped and the !! cannot fail. An artist made only of spaces still
                // counts as present.
                !afficheCours?.artiste.isNullOrEmpty() -> afficheCours!!.artiste
                emission != null -> sousTitreEmission(emission).ifEmpty { "Émission en cours" }
                // The else branch below is only reached when a track is shown with an empty
                // artist. An emission never reaches it, because afficheCours is null whenever
                // emission is set.
                afficheCours == null -> sousTitre
                    ?: sousTitrePub(courante)
                    ?: codeInconnu?.takeIf { it.first == s.id && courante }?.let { CodesTitres.libelle(it.second) }
                    ?: "Aucun titre en cours connu"
                else -> "interprète inconnu"
            }
            Text(sousTitreAffiche, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)

            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Logo(s, Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)))
                // With weight and fill = false, a long station name shrinks and ends in an
                // ellipsis, so the information button and icon keep their room.
                Text("  " + s.nom, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                // Fiche du titre, seulement quand un titre est connu.
                if (afficheCours != null && afficheCours.titre.isNotBlank()) BoutonInformations({
                    DemandeInfos(afficheCours.artiste, afficheCours.titre, s.id, afficheCours.jaquette)
                })
                IconeEcranAllume()
            }

            // Carte du titre en cours.
            if (afficheCours != null && afficheCours.titre.isNotBlank()) {
                CarteTitre(
                    artiste = afficheCours.artiste,
                    titre = afficheCours.titre,
                    modifier = Modifier.widthIn(max = 420.dp).padding(top = 4.dp).testTag("carte-titre-en-cours"),
                    pochette = afficheCours.jaquette,
                    videoId = lien,
                    infos = DemandeInfos(afficheCours.artiste, afficheCours.titre, s.id, afficheCours.jaquette),
                )
            }
            // Extrait en cours sur la station lue, hors tranche parlée et publicité.
            if (courante && !radioParlee && !pub) {
                // courante is already true here, so only the station id is checked.
                val code = codeInconnu?.takeIf { it.first == s.id }?.second
                ExtraitEnCours(s, code, sansTitre = afficheCours == null || afficheCours.titre.isBlank())
            }

            // Actions : j'aime, favori, ouverture du morceau, minuterie.
            RangeeActions(
                buildList {
                    add(
                        ActionIcone(
                            if (aime) "Je n'aime plus ce titre" else "J'aime ce titre",
                            rememberVectorPainter(if (aime) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder),
                            if (aime) MaterialTheme.colorScheme.primary else null,
                            afficheCours != null,
                        ) {
                            // The button is already disabled without a track. This check gives the
                            // handler a non-null track.
                            if (afficheCours != null) modele.basculerAime(afficheCours.artiste, afficheCours.titre, s, Adresses.httpsPublique(afficheCours.jaquette))
                        }
                    )
                    val estFavori = favoris.contains(s.id)
                    add(
                        ActionIcone(
                            if (estFavori) "Retirer la station des favoris" else "Ajouter la station aux favoris",
                            rememberVectorPainter(Icons.Filled.Star),
                            if (estFavori) MaterialTheme.colorScheme.primary else null,
                        ) { modele.basculerFavori(s.id) }
                    )
                    add(ActionIcone("Ouvrir le morceau ↗", painterResource(R.drawable.ic_ouvrir), actif = afficheCours != null) { ouverture.ouvrir() })
                    // Minuterie réservée à la station lue.
                    add(ActionIcone("Minuterie d'arrêt", painterResource(R.drawable.ic_minuterie), actif = courante) { minuterie = true })
                },
                Modifier.padding(top = 4.dp),
            )
            if (afficheCours != null) ouverture.Dialogue()
            // The dialogue closes itself by resetting the flag.
            if (minuterie) DialogueMinuterie { minuterie = false }

            if (secondaires) {
                // « Reconnaître » et bandeau d'attente réservés à la station lue.
                if (courante) {
                    ReconnaitreOuIdentifier(s, modele)
                    BandeauAttente()
                }
                // Like « Reconnaître », the timer button needs both secondaires and the station
                // being played.
                if (courante) BoutonMinuterie()
            }
        }
    }

    // In compact mode the cover is omitted whatever horizontal says.
    if (compact) {
        panneauInfos()
    } else if (horizontal) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            panneauJaquette()
            panneauInfos()
        }
    } else {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            panneauJaquette()
            panneauInfos()
        }
    }
}

/** Jaquette : image si disponible, sinon logo de la station en pleine taille (aussi pendant le chargement et en cas d'erreur). */
@Composable
fun Jaquette(jaquette: String?, s: Station, modifier: Modifier) = Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
    // A null cover shows the logo. So do loading and errors, which keeps the box from ever showing
    // empty.
    if (jaquette == null) Logo(s, Modifier.fillMaxSize())
    else SubcomposeAsyncImage(
        model = jaquette,
        contentDescription = "Jaquette",
        modifier = Modifier.fillMaxSize(),
        loading = { Logo(s, Modifier.fillMaxSize()) },
        error = { Logo(s, Modifier.fillMaxSize()) },
        contentScale = ContentScale.Crop,
    )
}

/**
 * Carte du dernier extrait enregistré sur la station : celui du morceau [code] s'il est connu ;
 * sinon, quand [sansTitre], un extrait sans code enregistré il y a moins de six minutes.
 * Rien si aucun extrait ne correspond.
 */
@Composable
private fun ExtraitEnCours(station: Station, code: String?, sansTitre: Boolean) {
    val liste by getRadios(LocalContext.current).extraits.liste.collectAsStateWithLifecycle()
    // Time is not a key here, so the six-minute window is only re-checked when the list, station,
    // code or sansTitre changes. An extract that ages past six minutes stays shown until then.
    val dernier = remember(liste, station.id, code, sansTitre) {
        // debut is compared in seconds, and 360 s is six minutes. For example, an extract that
        // started 400 s ago is skipped. lastOrNull takes the last match in list order.
        if (code != null) liste.lastOrNull { it.stationId == station.id && it.code == code }
        else if (sansTitre) liste.lastOrNull {
            it.stationId == station.id && it.code == null &&
                System.currentTimeMillis() / 1000 - it.debut < 360L
        } else null
    }
    // When no extract matches, nothing is composed.
    if (dernier == null) return
    CarteExtrait(dernier, Modifier.widthIn(max = 420.dp).padding(top = 4.dp), false, false, true)
}
