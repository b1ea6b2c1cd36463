/*
 * Two settings cards are driven by the device record from RadiosViewModel and by stored
 * preferences read through getRadios. CarteCollecte turns title collection on or off, and it falls
 * back to the device's « titres » right until a choice is stored. CarteBaseAce reports whether the
 * acé base can be queried. It also offers a contribution switch that only shows as on when the
 * device also holds « titres ». Both cards read their flows with collectAsStateWithLifecycle, so a
 * change to a setting or to the device redraws them.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.BaseAce
import fr.talraria.aceradios.getRadios

/**
 * Le relevé des titres des radios favorites. Sans choix explicite, le relevé suit le
 * droit « titres » de l'appareil ; l'interrupteur tranche.
 */
@Composable
fun CarteCollecte(modele: RadiosViewModel) {
    val app = getRadios(LocalContext.current)
    val reglage by app.reglages.collecte.collectAsStateWithLifecycle()
    val appareil by modele.appareil.collectAsStateWithLifecycle()
    // A stored choice wins, and null means none was made. For example, reglage null with droits
    // [titres, audd] gives true, and reglage false gives false. A missing device gives an empty
    // list, so the result is false.
    val actif = reglage ?: (appareil?.droits ?: emptyList()).contains("titres")
    Carte(titre = "Relevé des titres") {
        Text(
            "Quand l'appli est ouverte ou qu'une radio joue, acé webRadio relève le titre en cours " +
                "de vos radios favorites (au plus une fois toutes les 2 min 30 par station, jamais de " +
                "rafale), par les mêmes moyens que pour la radio écoutée. Ces titres alimentent " +
                "« Titres diffusés par… » et, si l'appareil a le droit, l'historique du site. " +
                "NRJ et Chérie FM de l'annuaire sont ignorées.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The switch records the choice through changerCollecte, then calls app.collecte.maj() in
        // the same callback.
        Interrupteur(
            "Relever les titres de mes radios favorites",
            actif,
            { coche -> app.reglages.changerCollecte(coche); app.collecte.maj() },
        )
    }
}

/**
 * Contribution de l'appli à la base de reconnaissance acé : l'état de la reconnaissance
 * par la base, l'interrupteur de contribution (coché seulement avec le droit « titres »),
 * et la mention de ce qui est envoyé.
 */
@Composable
fun CarteBaseAce(modele: RadiosViewModel) {
    val app = getRadios(LocalContext.current)
    val contribuer by app.reglages.contribuer.collectAsStateWithLifecycle()
    val appareil by modele.appareil.collectAsStateWithLifecycle()
    // Without a device, droits is empty, so every contains check below is false.
    val droits = appareil?.droits ?: emptyList()
    Carte(titre = "Base de reconnaissance acé") {
        Text(
            "Pour reconnaître un titre, acé webRadio interroge d'abord la base acé, puis " +
                "AudD. Le téléphone calcule des empreintes (des nombres tirés du son, dont " +
                "on ne peut pas refaire le son) ; l'audio ne quitte jamais le téléphone. " +
                "Les pochettes viennent aussi de la base acé, sinon de MusicBrainz.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Sans appareil relié au site, la base est indisponible ; sinon le droit
        // d'interroger est vérifié par BaseAce.peutReconnaitre.
        Text(
            text = when {
                // The missing device is tested first, before any right is consulted.
                appareil == null -> "Téléphone non relié au site : base indisponible."
                BaseAce.peutReconnaitre(droits) -> "Reconnaissance par la base : disponible."
                else -> "Reconnaissance par la base : droit manquant (titres, reconnaitre ou audd)."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // This shows as on only when the preference and the « titres » right are both true. A
        // stored true without the right reads as off, yet changing the switch still stores the new
        // choice.
        Interrupteur(
            libelle = "Contribuer à la base de reconnaissance",
            valeur = contribuer && droits.contains("titres"),
            changer = { coche -> app.reglages.changerContribuer(coche) },
        )
        Text(
            if (!droits.contains("titres")) {
                "Contribuer demande le droit « titres » sur le site."
            } else {
                "Quand le titre de la radio écoutée est sûr, 20 s d'empreintes partent avec " +
                    "l'artiste et le titre (une fois par morceau) ; une pochette trouvée sur " +
                    "MusicBrainz est signalée au site (référence seulement)."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
