package fr.talraria.aceradios.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.radios

/**
 * « Historique publié par les stations » : interrupteur du partage avec le
 * site de l'historique que certaines stations publient, suivi d'une
 * explication.
 */
@Composable
fun CarteHistoriqueOfficiel() {
    val app = LocalContext.current.radios
    val st = app.officiel
    // Collection pauses while the screen is below STARTED, so the switch reflects the latest value
    // on return.
    val partage by st.partager.collectAsStateWithLifecycle()
    Carte("Historique publié par les stations") {
        // The switch does not hold its own state. It calls changerPartage, and the new value comes
        // back through the partager flow collected above.
        Interrupteur("Partager avec le site l'historique publié par les stations", partage) { st.changerPartage(it) }
        Text("Certaines stations publient les titres qu'elles viennent de diffuser. Ce téléphone les lit lui-même " +
                "(le site ne les interroge jamais), à l'ouverture de l'onglet Avant ou de la fiche, et les envoie au " +
                "site s'il est relié à un compte avec le droit « titres » : une seule fois pour tous les appareils.",
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * « Titres codés (NRJ, Chérie FM, Nostalgie, Rire & Chansons) » : interrupteur
 * « Apprendre les titres codés ». Tant que l'utilisateur n'a rien choisi, la
 * valeur affichée est celle par défaut du dépôt.
 */
@Composable
fun CarteCodesTitres() {
    val app = LocalContext.current.radios
    val st = app.codes
    val choix by st.choixApprendre.collectAsStateWithLifecycle()
    Carte("Titres codés (NRJ, Chérie FM, Nostalgie, Rire & Chansons)") {
        // A null choice means the user has not chosen yet, so the repository default st.apprendre
        // is shown. Once a value is chosen, the switch follows it instead of the default.
        val apprendre = choix ?: st.apprendre
        Interrupteur("Apprendre les titres codés", apprendre) { st.changerApprendre(it) }
        Text("Ces radios n'envoient qu'un code au lieu du titre. Le téléphone le traduit avec la table commune du " +
                "site, apprise par les appareils des auditeurs. Code encore inconnu : le téléphone reconnaît le " +
                "morceau avec ses propres moyens, au plus une fois par code, l'affiche aussitôt (« Reconnu ») et le " +
                "garde pour ce code. Si ce réglage est actif, il envoie aussi la correspondance au site (appareil " +
                "enrôlé). Par défaut : actif (les empreintes se calculent sur le téléphone, aucune clé n'est nécessaire).",
            style = MaterialTheme.typography.bodySmall)
    }
}
