package fr.talraria.aceradios.coeur.emissions

/**
 * Les libellés de la modale « Signaler un problème ».
 */
object LibellesProbleme {

    /** Le bouton d'entrée. */
    const val ENTREE = "Signaler un problème"

    /** Le titre de la modale. */
    const val QUOI = "Qu'est-ce qui pose problème ?"

    /** Le texte libre s'il est exigé. */
    const val TEXTE_OBLIGATOIRE = "Précision (obligatoire)"

    /** Le texte libre s'il est facultatif. */
    const val TEXTE_FACULTATIF = "Précision (facultatif)"

    const val ENVOYER = "Envoyer"
    const val FERMER = "Fermer"

    const val RECU = "Merci, c'est transmis."
    const val RECU_REMPLACE = "Merci, c'est transmis : le signalement précédent est remplacé."
    const val EN_ATTENTE = "Merci, ça sera transmis dès que le réseau revient."
    const val NON_AUTORISE =
        "Signalement refusé : cet appareil n'a pas le droit de signaler (Réglages › Appareil)."
    const val INCONNU = "Le site ne connaît pas cet élément : rien n'est envoyé."
    const val ANCIEN = "Le site n'accepte pas encore ce type de signalement : rien n'est envoyé."
    const val IMPOSSIBLE = "Signalement impossible pour cet élément."

    /** Le message après un signalement. [IssueProbleme.Recu.deja] l'ajuste (remplacement). */
    fun message(issue: IssueProbleme): String = when (issue) {
        is IssueProbleme.Recu ->
            if (issue.deja) "Merci, c'est transmis : le signalement précédent est remplacé."
            else "Merci, c'est transmis."
        is IssueProbleme.Passager -> "Merci, ça sera transmis dès que le réseau revient."
        IssueProbleme.NonAutorise ->
            "Signalement refusé : cet appareil n'a pas le droit de signaler (Réglages › Appareil)."
        is IssueProbleme.Refuse -> when {
            issue.inconnu -> "Le site ne connaît pas cet élément : rien n'est envoyé."
            else -> "Le site n'accepte pas encore ce type de signalement : rien n'est envoyé."
        }
    }

    /**
     * La phrase de ce que l'appareil garde déjà pour l'élément, ou `null` s'il
     * ne sait rien ou si le motif est introuvable.
     */
    fun etat(p: ProblemeSignale?): String? {
        if (p == null) return null
        val motif = MotifsProbleme.trouver(p.cible, p.motif)?.libelle ?: return null
        return if (p.envoye) "Déjà signalé : $motif. Choisir un autre motif remplace ce signalement."
        else "En attente d'envoi : $motif."
    }
}
