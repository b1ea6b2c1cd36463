/*
 * Maps each startup step to its on-screen title, description and optional button labels. The
 * `when` covers every step, and only the enrolment step reads the `enrole` flag.
 */
package fr.talraria.aceradios.ui.demarrage

import fr.talraria.aceradios.coeur.EtapeDemarrage

/**
 * Les formulations affichées à chaque étape du démarrage.
 */
internal fun textes(etape: EtapeDemarrage, enrole: Boolean = false): TexteQuestion = when (etape) {
    // The first four steps pass only a title and a description, so their button labels come from
    // `TexteQuestion`'s default parameter values.
    EtapeDemarrage.RADIOS -> TexteQuestion(
        titre = "Quelles radios écoutez-vous ?",
        description = "Touchez celles que vous aimez : elles iront dans vos favoris. "
            + "Vous pouvez aussi en chercher une.",
    )
    EtapeDemarrage.EMISSIONS -> TexteQuestion(
        titre = "Quelles émissions écoutez-vous ?",
        description = "Touchez celles que vous suivez : elles iront dans « Mes podcasts », "
            + "sur l'accueil. Vous pouvez aussi en chercher une.",
    )
    EtapeDemarrage.PUBS -> TexteQuestion(
        titre = "Que faire pendant les pubs ?",
        description = "acé webRadio repère les pubs pendant l'écoute. "
            + "Choisissez ce qui se passe à ce moment-là.",
    )
    EtapeDemarrage.MYMUSIC -> TexteQuestion(
        titre = "acé myMusic",
        description = "Votre musique peut prendre le relais quand une radio se coupe.",
    )
    // If `enrole` is true the main button reads "Suivant" and there is no secondary button;
    // otherwise the choice is between "Oui" and "Plus tard".
    EtapeDemarrage.ENROLEMENT -> TexteQuestion(
        titre = "Avez-vous un compte ?",
        description = "Un compte relie vos appareils. Ce n'est jamais nécessaire pour écouter.",
        actionPrincipale = if (enrole) "Suivant" else "Oui",
        actionSecondaire = if (enrole) null else "Plus tard",
    )
    // The last step always sets its main label and passes null for the secondary one.
    EtapeDemarrage.FIN -> TexteQuestion(
        titre = "C'est prêt",
        description = "Votre accueil est préparé.",
        actionPrincipale = "Aller à l'accueil",
        actionSecondaire = null,
    )
}
