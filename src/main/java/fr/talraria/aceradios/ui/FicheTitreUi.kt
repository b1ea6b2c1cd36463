package fr.talraria.aceradios.ui

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.aceradios.coeur.AdresseOuverte
import fr.talraria.aceradios.coeur.BlocFiche
import fr.talraria.aceradios.coeur.EtatBloc
import fr.talraria.aceradios.coeur.OuvrirAvec
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.YouTubeMusic
import fr.talraria.aceradios.radios

/** Les onglets de la fiche titre, dans leur ordre d'affichage. */
enum class BlocFicheTitre(val libelle: String) {
    DIFFUSIONS("Diffusions"),
    CREDITS("Crédits"),
    WIKIPEDIA("Wikipédia"),
    AUTRES("Autres titres"),
}

/** La rangée des onglets de la fiche : [choisir] reçoit l'onglet touché. */
@Composable
fun LignesOnglets(onglets: List<BlocFicheTitre>, choisi: BlocFicheTitre, choisir: (BlocFicheTitre) -> Unit) {
    PrimaryTabRow(selectedTabIndex = onglets.indexOf(choisi).coerceAtLeast(0)) {
        onglets.forEach { o ->
            Tab(
                selected = o == choisi,
                onClick = { choisir(o) },
                text = { Text(o.libelle) },
                modifier = Modifier.testTag("onglet-${o.name.lowercase()}"),
            )
        }
    }
}

/** Le chargement d'un bloc : attente, échec avec réessai, bloc vide (raison) ou [contenu]. */
@Composable
private fun <T : BlocFiche> BlocCharge(charge: Charge<T>, reessayer: () -> Unit, contenu: @Composable (T) -> Unit) {
    when (charge) {
        Charge.EnCours -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is Charge.Echec -> Column {
            Text(charge.message, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = reessayer) { Text("Réessayer") }
        }
        is Charge.Pret -> if (charge.valeur.etat == EtatBloc.OK) contenu(charge.valeur) else Column {
            Text(
                charge.valeur.raison ?: if (charge.valeur.etat == EtatBloc.INTROUVABLE) "Rien de trouvé pour ce titre." else "Service indisponible.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = reessayer) { Text("Réessayer") }
        }
    }
}

/** Bloc « Crédits » : l'enregistrement (interprètes, durée, année, ISRC) et ses œuvres. */
@Composable
fun BlocCreditsUi(etat: EtatFicheTitre) = BlocCharge(etat.credits, etat::reessayerCredits) { b ->
    Column(Modifier.testTag("bloc-credits"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        b.recording?.let { r ->
            Text(r.titre, style = MaterialTheme.typography.titleMedium)
            Text(r.artistes.joinToString(", ") { it.nom })
            r.dureeS?.let { Text("Durée : ${it / 60}:${"%02d".format(it % 60)}") }
            (r.annee ?: r.premiereDate)?.let { Text("Première parution : $it") }
            if (r.isrc.isNotEmpty()) Text("ISRC : ${r.isrc.joinToString(", ")}")
        }
        b.oeuvres.forEach { Text(it.toString(), style = MaterialTheme.typography.bodySmall) }
    }
}

/** Bloc « Wikipédia » : le résumé de l'article, son lien et sa licence. */
@Composable
fun BlocWikipediaUi(etat: EtatFicheTitre) = BlocCharge(etat.wikipedia, etat::reessayerWikipedia) { b ->
    val contexte = androidx.compose.ui.platform.LocalContext.current
    Column(Modifier.testTag("bloc-wikipedia"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        b.titre?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
        b.resume?.let { Text(it) }
        b.url?.let { u -> TextButton(onClick = { lancer(contexte, Intent(Intent.ACTION_VIEW, Uri.parse(u))) }) { Text("Lire sur Wikipédia ↗") } }
        Text("Texte sous licence ${b.licence}", style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Pochette de la fiche : la pochette connue, sinon le logo de la station qui l'a diffusé ;
 * une case vide sinon.
 */
@Composable
fun ImageTitre(
    artiste: String,
    titre: String,
    cleInitiale: String,
    pochetteInitiale: String?,
    logoInitial: String?,
    modifier: Modifier = Modifier,
) {
    Box(modifier.testTag("image-titre-$cleInitiale")) {
        (pochetteInitiale ?: logoInitial)?.let {
            AsyncImage(it, "$artiste – $titre", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** Les plateformes où chercher un morceau. */
enum class Plateforme(val libelle: String) {
    YOUTUBE("YouTube Music"),
}

/** Icône et recherche d'une [Plateforme]. */
object Plateformes {
    fun icone(p: Plateforme): ImageVector = when (p) {
        Plateforme.YOUTUBE -> Icons.Filled.PlayCircle
    }

    /** Ouvre la recherche de [requete] (« artiste - titre ») sur la plateforme. */
    fun rechercher(ctx: Context, p: Plateforme, requete: String) = when (p) {
        Plateforme.YOUTUBE -> ouvrirMorceau(ctx, "https://music.youtube.com/search?q=" + Uri.encode(requete))
    }
}

/** Adresse YouTube Music du morceau : sa vidéo si l'id est valide, sinon une recherche. */
fun adresseMorceau(artiste: String, titre: String, videoId: String?): String =
    videoId?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) }?.let(YouTubeMusic::urlWatch)
        ?: YouTubeMusic.urlRecherche(artiste, titre)

/**
 * Ouvre [adresse] comme le veut le réglage « Ouvrir avec » : l'application par défaut d'Android,
 * l'application fixée ou la dernière choisie (le sélecteur revient si elle ne sait pas l'ouvrir),
 * sinon le sélecteur. Un message si aucune application ne le peut.
 */
fun ouvrirMorceau(ctx: Context, adresse: String) {
    val reglages = ctx.radios.reglages
    val vue = Intent(Intent.ACTION_VIEW, Uri.parse(adresse))
    val paquet = when (reglages.ouvrirAvec.value) {
        OuvrirAvec.DEFAUT -> return lancer(ctx, vue)
        OuvrirAvec.APPLI -> reglages.appliFixe.value
        OuvrirAvec.DERNIERE -> reglages.derniereAppli.value
        OuvrirAvec.DEMANDER -> null
    }
    if (paquet != null) {
        try {
            return ctx.startActivity(vue.setPackage(paquet).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // Elle ne sait plus l'ouvrir : le sélecteur revient.
        }
    }
    ouvrirMorceauAvecChoix(ctx, adresse)
}

/** Ouvre [adresse] en laissant choisir l'application ; le sélecteur dit son choix à [ReceptionChoix]. */
fun ouvrirMorceauAvecChoix(ctx: Context, adresse: String) {
    // Mutable : le système y ajoute le composant choisi (EXTRA_CHOSEN_COMPONENT).
    val choix = PendingIntent.getBroadcast(
        ctx, 0, Intent(ctx, ReceptionChoix::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )
    lancer(ctx, Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(adresse)), "Ouvrir avec", choix.intentSender))
}

/** Cherche le morceau dans NewPipe : la recherche YouTube Music, à son adresse sur YouTube ([AdresseOuverte]). */
fun rechercherDansNewPipe(ctx: Context, artiste: String, titre: String) = lancer(
    ctx,
    Intent(
        Intent.ACTION_VIEW,
        Uri.parse(AdresseOuverte.convertir(YouTubeMusic.urlRecherche(artiste, titre))),
    ).setPackage("org.schabi.newpipe"),
)

/** Partage le morceau en texte : « artiste - titre », la station qui l'a diffusé et son lien. */
fun partagerMorceau(ctx: Context, artiste: String, titre: String, station: Station?) {
    val texte = listOfNotNull(
        "$artiste - $titre",
        station?.let { "entendu sur ${it.nom}" },
        adresseMorceau(artiste, titre, null),
    ).joinToString("\n")
    val envoi = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texte)
    lancer(ctx, Intent.createChooser(envoi, "Partager le morceau"))
}

/** Libellé de la puce de la station dans les actions de la fiche. */
@Composable
fun enTeteFicheStationLabel(s: Station) = Text("Écouter ${s.nom}")

internal fun lancer(ctx: Context, i: Intent) {
    try {
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(ctx, "Aucune application pour ouvrir ce lien.", Toast.LENGTH_SHORT).show()
    }
}
