package fr.talraria.aceradios.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.ListesWebradio
import fr.talraria.aceradios.coeur.MenuObjet
import fr.talraria.aceradios.coeur.TextePartage
import fr.talraria.aceradios.coeur.TitresTechniques
import fr.talraria.aceradios.ui.commun.AutorisationMyMusic
import fr.talraria.aceradios.getRadios
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.Reponse

// ============================================================================
// Le menu d'objet partagé : le composant ne porte que le déroulant ; chaque
// surface garde son bouton et son rendu.
// ============================================================================

/** Le déroulant partagé, derrière n'importe quel bouton. [agir] porte ce que
 *  chaque item fait ; le déroulant se ferme avant. [libelle] et [actif]
 *  servent les appelants dont le libellé ou l'activation dépend d'un état lu
 *  sur place. Chaque groupe est séparé du précédent et titré par son libellé
 *  quand il en a un. */
@Composable
fun MenuObjetDeroulant(
    expanded: Boolean,
    fermer: () -> Unit,
    groupes: List<List<MenuObjet.Entree>>,
    agir: (MenuObjet.Entree) -> Unit,
    libelle: (MenuObjet.Entree) -> String = { it.libelle },
    actif: (MenuObjet.Entree) -> Boolean = { true },
) {
    DropdownMenu(
        expanded = expanded, onDismissRequest = fermer,
        modifier = Modifier.testTag("menu-objet"),
    ) {
        // Each group must hold at least one entry, because first() throws on an empty list. The
        // group title is read from the first entry, so all entries in a list are taken to share
        // one group.
        groupes.forEachIndexed { gi, items ->
            val groupe = items.first().groupe
            // A divider goes before every group except the first, so none appears at the top or
            // bottom.
            if (gi > 0) HorizontalDivider(Modifier.padding(vertical = 2.dp))
            // An empty label means the group gets no title.
            if (groupe.libelle.isNotEmpty()) {
                Text(
                    text = groupe.libelle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                )
            }
            // In each item, fermer runs before agir, so the menu is already closing when the
            // action opens a dialog or another screen.
            items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(libelle(item)) },
                    onClick = { fermer(); agir(item) },
                    enabled = actif(item),
                    modifier = Modifier.testTag(item.tag),
                )
            }
        }
    }
}

/** Le bouton « plus d'actions » : compact (36 dp, icône 20) si [petit],
 *  taille standard sinon. [ouvrir] déroule le menu. */
@Composable
fun BoutonMenuObjet(description: String, petit: Boolean, ouvrir: () -> Unit, tag: String) {
    IconButton(
        onClick = ouvrir,
        modifier = Modifier.then(if (petit) Modifier.size(36.dp) else Modifier).testTag(tag),
    ) {
        Icon(
            Icons.Filled.MoreVert, description,
            modifier = if (petit) Modifier.size(20.dp) else Modifier,
        )
    }
}

// ============================================================================
// Les demandes au lecteur musical, partagées par les menus de titre.
// ============================================================================

/** Obtenir pour le lecteur musical : ajoute le morceau à une liste de
 *  téléchargement envoyée à acé myMusic. */
fun obtenirParLecteur(c: Context, artiste: String, titre: String, stationId: String?) {
    val music = c.getRadios().myMusic
    val etat = music.etat()
    // Nothing is sent until acé myMusic is ready. The user is told why through signaler instead.
    if (!etat.pret) {
        AutorisationMyMusic.signaler(c, etat, "pour obtenir un titre")
        return
    }
    envoyerAuLecteur(
        c, ListesWebradio.telecharger("Obtenir : $titre", stationId, listOf(artiste to titre)),
        acceptee = "Demande envoyée à acé myMusic.",
    )
}

/** Chez moi : demande à acé myMusic de jouer le titre ; il peut refuser. */
fun jouerChezMoi(c: Context, artiste: String, titre: String, stationId: String?) {
    val music = c.getRadios().myMusic
    val etat = music.etat()
    // The same readiness check as obtenirParLecteur, with its own wording for the reason.
    if (!etat.pret) {
        AutorisationMyMusic.signaler(c, etat, "pour jouer un titre que vous avez")
        return
    }
    envoyerAuLecteur(
        c, ListesWebradio.chezMoi(stationId, artiste, titre),
        acceptee = "Chez moi : acé myMusic joue le titre.",
    )
}

/** Envoi partagé par les demandes au lecteur musical : la réponse se dit en
 *  toast sur le fil principal. */
private fun envoyerAuLecteur(c: Context, liste: ListeDemandee?, acceptee: String) {
    // The reply may arrive on any thread, and a Toast needs a thread with a Looper, so it is
    // posted to the main one.
    c.getRadios().myMusic.proposer(liste ?: return) { reponse ->
        Handler(Looper.getMainLooper()).post {
            afficherReponse(c, reponse, acceptee)
        }
    }
}

private fun afficherReponse(c: Context, reponse: Reponse, acceptee: String) {
    Toast.makeText(
        c,
        if (reponse.acceptee) acceptee
        else "Le lecteur musical n'a pas ce titre ou a refusé la demande.",
        Toast.LENGTH_SHORT,
    ).show()
}

// ============================================================================
// Le menu de titre des listes : bouton « plus d'actions » + déroulant sur
// composants partagés.
// ============================================================================

/** Le menu de titre des listes : le bouton « plus d'actions », ses
 *  intentions par groupes ([MenuObjet]), la fiche du morceau et le détail
 *  technique. [lien] sert à ouvrir le morceau ; [lienAffiche] est l'adresse
 *  copiée ou partagée, et sa présence fait paraître l'item de lien.
 *  [exclus] retire des entrées ; les groupes vidés sont omis. */
@Composable
fun MenuTitre(
    artiste: String, titre: String, infos: DemandeInfos,
    lien: String? = null, exclus: Set<MenuObjet.Entree> = emptySet(),
    petit: Boolean = false, lienAffiche: String? = null,
) {
    val ctx = LocalContext.current
    var menuOuvert by remember { mutableStateOf(false) }
    // Ouverture du dialogue du titre technique.
    var technique by remember { mutableStateOf(false) }
    val morceau = rememberOuvertureMorceau(artiste, titre, lien)
    // The link entry appears only when lienAffiche is given, which is not the case for lien alone.
    val objet = MenuObjet.Objet(
        releve = TitresTechniques.releve(infos.stationId),
        lien = lienAffiche != null,
    )
    // Demande d'informations en cours, vidée quand on obtient le titre.
    val informations = LocalInformations.current
    Box(contentAlignment = Alignment.TopStart) {
        BoutonMenuObjet("Plus pour ce titre", petit, { menuOuvert = true }, "menu-titre")
        MenuObjetDeroulant(
            expanded = menuOuvert, fermer = { menuOuvert = false },
            groupes = MenuObjet.groupes(objet).map { g -> g.filter { it !in exclus } }
                .filter { it.isNotEmpty() },
            agir = { entree ->
                when (entree) {
                    MenuObjet.Entree.OBTENIR -> {
                        // The pending information request is cleared only when an Informations
                        // provider is present here.
                        if (informations != null) Informations.demande.value = null
                        obtenirParLecteur(ctx, artiste, titre, infos.stationId)
                    }
                    MenuObjet.Entree.CHEZ_MOI -> jouerChezMoi(ctx, artiste, titre, infos.stationId)
                    MenuObjet.Entree.INFORMATIONS -> Informations.ouvrir(infos)
                    MenuObjet.Entree.OUVRIR_MORCEAU -> morceau.ouvrir()
                    // The entry only exists when lienAffiche is non-null, and the let keeps the
                    // call null-safe.
                    MenuObjet.Entree.COPIER_LIEN -> lienAffiche?.let { copierLien(ctx, it) }
                    MenuObjet.Entree.PARTAGER ->
                        partagerTitre(ctx, artiste, titre, infos.stationId, lienAffiche)
                    MenuObjet.Entree.TITRE_TECHNIQUE -> technique = true
                }
            },
        )
    }
    morceau.Dialogue()
    // With no station id, the technical dialog is never composed.
    if (technique) infos.stationId?.let { station ->
        DialogueTitreTechnique(station, artiste, titre) { technique = false }
    }
}

/** Copie l'adresse au presse-papiers, avec la confirmation que la copie a
 *  eu lieu. */
fun copierLien(c: Context, adresse: String) {
    val presse = c.getSystemService(ClipboardManager::class.java)
    // The clipboard service can be null, so the copy is skipped in that case.
    presse?.setPrimaryClip(ClipData.newPlainText("Lien", adresse))
    Toast.makeText(c, "Lien copié.", Toast.LENGTH_SHORT).show()
}

/** Partage le titre vers les applications installées ([Intent.ACTION_SEND]).
 *  La station se résout sur le catalogue en mémoire. */
fun partagerTitre(
    c: Context, artiste: String, titre: String, stationId: String?, lien: String?,
) {
    // The name is null when there is no id, when the catalogue is not loaded yet, or when the
    // station is unknown. The text is then built without it.
    val station = stationId?.let { c.getRadios().catalogue.catalogue?.station(it)?.nom }
    val envoi = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, TextePartage.titre(artiste, titre, station, lien))
    // The context may not be an Activity, and starting an activity from such a context needs
    // FLAG_ACTIVITY_NEW_TASK.
    c.startActivity(
        Intent.createChooser(envoi, "Partager le titre").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
