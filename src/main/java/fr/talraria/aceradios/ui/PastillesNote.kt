package fr.talraria.aceradios.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.NoteStation
import fr.talraria.aceradios.coeur.NoteTechnique
import fr.talraria.aceradios.coeur.VerdictNote

// Badges de note des stations. Deux modes :
//
//  - PastilleLettreNote : lettre technique (NoteTechnique) suivie de la
//    note globale si elle est disponible. La couleur dérive de la lettre.
//  - PastilleNote : verdict (VerdictNote).
//
// couleur() / description() sont fournis par NoteTechnique, ici juste
// consommés.

/** Pastille du verdict. Rien si le verdict est absent (verdict == null). */
@Composable
fun PastilleNote(station: NoteStation?, modifier: Modifier = Modifier) {
    // Pas de pastille sans verdict.
    val n = VerdictNote.de(station) ?: return
    // Same order as below: background then padding, and a single spoken label replaces the visible
    // text.
    Row(
        modifier = modifier
            .background(Color(n.couleur), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .clearAndSetSemantics { contentDescription = "Note technique : ${n.libelle}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(n.libelle, color = Color.White, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium)
    }
}

/** Pastille de la note technique (lettre, suivie de la note globale si
 * disponible), colorée selon la lettre. Rien si la lettre n'est pas
 * disponible. */
@Composable
fun PastilleLettreNote(station: NoteStation?, modifier: Modifier = Modifier) {
    // A null station or a null letter both render nothing. Past this line, station is known to be
    // non-null.
    val lettre = station?.lettre ?: return
    // Background comes before padding so the colour fills the padded area too.
    // clearAndSetSemantics drops the child Text's own semantics, so a screen reader announces only
    // the description and never the bare label.
    Row(
        modifier = modifier
            .background(Color(NoteTechnique.couleur(lettre)), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .clearAndSetSemantics { contentDescription = NoteTechnique.description(station) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lettre seule si pas de note globale disponible.
        val texte = lettre + (station.globale?.let { " · $it" } ?: "")
        // Example: letter "B" with global note 7 gives "B · 7".
        Text(texte, color = Color.White, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium)
    }
}
