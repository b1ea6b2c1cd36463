package fr.talraria.aceradios.coeur.emissions

/**
 * Les pubs notées par l'auditeur, gardées sur le téléphone et indexées par empreinte de fichier.
 *
 * Une nouvelle plage qui recoupe une pub déjà gardée la REMPLACE, elle ne s'accumule pas en
 * doublon. [ajouter] garde la liste dans l'ordre de début. Fonctions pures : aucun accès disque.
 */
object PubsGardees {

    /** Où porte une notation : tout ce fichier s'il est reconnaissable, sinon cette écoute
     * seulement. */
    fun portee(e: EmpreinteFichier?): PorteePubNotee =
        if (e != null && e.reconnaissable) PorteePubNotee.CE_FICHIER else PorteePubNotee.CETTE_ECOUTE

    /** Les pubs gardées pour [e], nouvelle pub [plage] comprise. */
    fun ajouter(gardes: List<PubsDuFichier>, e: EmpreinteFichier, plage: PlageNotee): List<PubsDuFichier> {
        val pour = gardes.firstOrNull { it.empreinte.memeFichier(e) }
        // Every stored range that overlaps the new one is dropped before it is appended, so a
        // single new range can replace several old ones.
        val plages = ((pour?.plages ?: emptyList()).filterNot { recoupe(it, plage) } + plage)
            .sortedBy { it.debutMs }
        // The === check removes exactly the group found above, not an equal copy. The rebuilt
        // group is keyed by the new empreinte and moves to the end of the list.
        return gardes.filterNot { it === pour } + PubsDuFichier(e, plages)
    }

    /** [gardes] moins la pub qui commence à [debutMs] pour [e] (les groupes vidés sont jetés). */
    fun retirer(gardes: List<PubsDuFichier>, e: EmpreinteFichier, debutMs: Long): List<PubsDuFichier> =
        gardes.mapNotNull { g ->
            if (!g.empreinte.memeFichier(e)) {
                g
            } else {
                // Every range starting at debutMs is removed, not just the first one.
                val plages = g.plages.filterNot { it.debutMs == debutMs }
                // Returning null lets mapNotNull drop a group left with no range.
                if (plages.isEmpty()) null else PubsDuFichier(g.empreinte, plages)
            }
        }

    /** Les pubs gardées pour [e] (vide si aucune). */
    fun pour(gardes: List<PubsDuFichier>, e: EmpreinteFichier?): List<PlageNotee> =
        e?.let { cle -> gardes.firstOrNull { it.empreinte.memeFichier(cle) } }?.plages ?: emptyList()

    /**
     * Overlap length is min of the ends minus max of the starts. For 0–10 and 5–20 that is 10 − 5
     * = 5, so they overlap. Ranges that only touch, 0–10 and 10–20, give 0 and are both kept.
     */
    private fun recoupe(a: PlageNotee, b: PlageNotee): Boolean =
        minOf(a.finMs, b.finMs) - maxOf(a.debutMs, b.debutMs) > 0

    /** Message d'accusé d'un signalement, selon où il a porté et ce que le serveur en a fait. */
    fun message(
        plage: String,
        portee: PorteePubNotee,
        envoi: ResultatSignalement?,
        /** Précise « pour cette copie du fichier » quand la plage est envoyée au serveur. */
        autreCopie: Boolean = false,
    ): String {
        val ou = when (portee) {
            PorteePubNotee.CE_FICHIER ->
                "Noté sur ce téléphone : pub $plage, pour ce fichier. " +
                    "Elle sera condensée ou sautée aux prochaines écoutes."
            PorteePubNotee.CETTE_ECOUTE ->
                "Noté sur ce téléphone : pub $plage, pour cette écoute seulement " +
                    "(ce fichier ne pourra pas être reconnu plus tard)."
        }
        val pour = " pour cette copie du fichier"
        val annulation = " ↶ Annulable ici ou dans Pubs de cet épisode."
        // Each fragment starts with a space so the three parts join cleanly. autreCopie only
        // changes the RECU and CONFIRME wording.
        val vers = when (envoi) {
            // With no send attempt or a local-only result, nothing is added about the server.
            null, ResultatSignalement.LOCAL -> ""
            ResultatSignalement.RECU -> " Envoyée aussi au serveur${if (autreCopie) pour else ""} : " +
                "en attente de confirmation par un second appareil de la même copie."
            ResultatSignalement.CONFIRME -> " Envoyée aussi au serveur${if (autreCopie) pour else ""} : confirmée."
            ResultatSignalement.NON_ENROLE -> " Pour prévenir le serveur, enrôlez d'abord cet appareil (Réglages)."
            ResultatSignalement.ECHEC -> " Le serveur n'a pas pu être prévenu."
            ResultatSignalement.REFUSE -> " Le serveur a refusé la plage : elle reste sur ce téléphone."
        }
        return ou + vers + annulation
    }
}
