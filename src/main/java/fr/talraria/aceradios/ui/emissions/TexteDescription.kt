/*
 * Turns structured description blocks into styled, clickable Compose text. texteDuBloc builds one
 * AnnotatedString per block, making link fragments and any timestamps found inside text fragments
 * clickable, and it reports clicks through the callbacks it is given. BlocsDescription calls it
 * for each block in order and picks the layout from the block's genre and niveau. styleTitre
 * supplies the title typography for each level.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.emissions.ActionHorodatage
import fr.talraria.aceradios.coeur.emissions.BlocDescription
import fr.talraria.aceradios.coeur.emissions.Fragment
import fr.talraria.aceradios.coeur.emissions.GenreBloc
import fr.talraria.aceradios.coeur.emissions.Horodatage
import fr.talraria.aceradios.coeur.emissions.Horodatages
import kotlin.ranges.coerceAtMost

/**
 * Compose un [AnnotatedString] cliquable à partir des fragments d'un bloc de description.
 *
 * Les liens deviennent des [LinkAnnotation.Clickable] (étiquette = adresse) : un clic
 * notifie [surLien] avec l'adresse. Les horodatages repérés dans les fragments de texte
 * deviennent aussi des liens ([LinkAnnotation.Clickable], étiquette `t:<ms>`) notifiant
 * [surHorodatage] avec l'action décidée par [Horodatages.action] ; ceux dont l'action est
 * [ActionHorodatage.AUCUNE] restent du texte simple. Le style [style] s'applique aux liens.
 */
fun texteDuBloc(
    bloc: BlocDescription,
    contexte: ContexteHorodatages,
    style: SpanStyle,
    surLien: (String) -> Unit,
    surHorodatage: (Long, ActionHorodatage) -> Unit,
): AnnotatedString =
    buildAnnotatedString {
        bloc.fragments.forEach { fragment ->
            when (fragment) {
                is Fragment.Texte -> {
                    withStyle(
                        SpanStyle(
                            fontWeight = if (fragment.gras) FontWeight.Bold else null,
                            fontStyle = if (fragment.italique) FontStyle.Italic else null,
                        ),
                    ) {
                        // cursor is the index in fragment.texte where the not-yet-appended text
                        // begins. For "voir 1:30 fin" with a match at 5..9, this appends "voir ",
                        // then the link "1:30", moves cursor to 9, and the final append adds "
                        // fin".
                        var cursor = 0
                        for (horo in Horodatages.reperer(fragment.texte)) {
                            val action = Horodatages.action(horo.ms, contexte.dureeMs, contexte.enCours)
                            // A skipped timestamp leaves cursor where it is, so its characters are
                            // appended as plain text with the next slice or the final tail.
                            if (action == ActionHorodatage.AUCUNE) continue
                            append(fragment.texte.substring(cursor, horo.debut))
                            // The pushLink/pop pair wraps only the timestamp's own characters, and
                            // the bold or italic span around them still applies; the tag carries
                            // the milliseconds value.
                            pushLink(
                                LinkAnnotation.Clickable(
                                    tag = "t:${horo.ms}",
                                    styles = TextLinkStyles(style = style),
                                    linkInteractionListener = { surHorodatage(horo.ms, action) },
                                ),
                            )
                            append(fragment.texte.substring(horo.debut, horo.fin))
                            pop()
                            cursor = horo.fin
                        }
                        // Appends the rest after the last clickable timestamp, or the whole text
                        // when no timestamp got a link.
                        append(fragment.texte.substring(cursor))
                    }
                }
                is Fragment.Lien -> {
                    val annotation = LinkAnnotation.Clickable(
                        tag = fragment.adresse,
                        styles = TextLinkStyles(style = style),
                        linkInteractionListener = { surLien(fragment.adresse) },
                    )
                    // Link fragments get only the link annotation and the given style, with no
                    // bold or italic handling.
                    withLink(annotation) { append(fragment.texte) }
                }
            }
        }
    }

/**
 * Affiche la description structurée : titres en semi-gras selon leur niveau, éléments
 * indentés précédés de leur puce, paragraphes courants. Les liens et les horodatages
 * sont cliquables (soulignés). L'ensemble est sélectionnable.
 */
@Composable
fun BlocsDescription(
    blocs: List<BlocDescription>,
    contexte: ContexteHorodatages,
    surLien: (String) -> Unit,
    surHorodatage: (Long, ActionHorodatage) -> Unit,
) {
    // Built from the current theme's primary color on each composition, so link color follows the
    // theme.
    val lienStyle = SpanStyle(
        color = MaterialTheme.colorScheme.primary,
        textDecoration = TextDecoration.Underline,
    )
    // A single SelectionContainer around the column lets one selection span several blocks.
    SelectionContainer {
        Column(
            modifier = Modifier.testTag("description-texte"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            for (bloc in blocs) {
                // The annotated text is rebuilt for every block on each recomposition; it is not
                // remembered.
                val contenu = texteDuBloc(bloc, contexte, lienStyle, surLien, surHorodatage)
                when (bloc.genre) {
                    GenreBloc.TITRE -> Text(
                        text = contenu,
                        style = styleTitre(bloc.niveau),
                    )
                    GenreBloc.ELEMENT -> Column(
                        modifier = Modifier.padding(start = (16 * bloc.niveau.coerceAtMost(4)).dp),
                    ) {
                        // Falls back to a round bullet when the block has no puce of its own.
                        val puce = bloc.puce ?: "•"
                        Text(
                            text = buildAnnotatedString { append("$puce ") }.let { it + contenu },
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    GenreBloc.PARAGRAPHE -> Text(
                        text = contenu,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}

/**
 * Level 1 maps to titleLarge, level 2 to titleMedium, and any other value, such as 0 or 5, to
 * titleSmall; each result is copied with SemiBold weight.
 */
@Composable
private fun styleTitre(niveau: Int): TextStyle =
    when (niveau) {
        1 -> MaterialTheme.typography.titleLarge
        2 -> MaterialTheme.typography.titleMedium
        else -> MaterialTheme.typography.titleSmall
    }.copy(fontWeight = FontWeight.SemiBold)
