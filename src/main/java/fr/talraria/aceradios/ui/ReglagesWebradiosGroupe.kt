/*
 * The card shows the switch that turns on the phone-side fetch of the NRJ and Chérie FM webradio
 * lists, along with the summary lines the repository keeps. The switch writes its state to the
 * webradiosGroupe repository, then schedules or cancels WebradiosGroupeWorker to match.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.lecture.WebradiosGroupeWorker

/** Webradios NRJ/Chérie : sites qui refusent les requêtes serveur — l'envoi vient
 *  donc du téléphone (WebradiosGroupeWorker). L'interrupteur planifie ou annule
 *  ce travail. */
@Composable
fun CarteWebradiosGroupe() {
    val contexte = LocalContext.current
    val depot = getRadios(contexte).webradiosGroupe
    // Both values come from the repository's flows, so the switch and the summary follow what is
    // stored, not local state.
    val actif by depot.actif.collectAsStateWithLifecycle()
    val resume by depot.resume.collectAsStateWithLifecycle()
    Carte(titre = "Webradios NRJ et Chérie FM") {
        // The state is stored before the worker is scheduled or cancelled, and each toggle makes
        // one of the two calls.
        Interrupteur(
            libelle = "Mettre à jour la liste des webradios",
            valeur = actif,
            changer = { coche ->
                depot.changer(coche)
                if (coche) WebradiosGroupeWorker.planifier(contexte)
                else WebradiosGroupeWorker.annuler(contexte)
            },
        )
        Text(
            text = "Les sites de NRJ et de Chérie FM refusent les requêtes du serveur. Une fois " +
                "par jour au plus, en Wi-Fi ou réseau non facturé et si l'appareil est enrôlé, " +
                "l'appli ouvre leur liste de webradios en arrière-plan (sans rien afficher) et " +
                "l'envoie au site, qui la propose au catalogue. Seule la liste des radios est " +
                "envoyée : jamais les titres, ni rien de personnel.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Each summary entry gets one line of text, and an empty summary draws nothing.
        for (ligne in resume) {
            Text(ligne, style = MaterialTheme.typography.bodySmall)
        }
    }
}
