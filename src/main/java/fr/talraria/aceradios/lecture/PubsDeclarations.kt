package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.radios
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Déclarations des auditeurs (crowdsourcing) : suggestions de pubs sur le fichier lu. */
internal class PubsDeclarations(
    private val svc: LectureService,
    private val pubs: PubsEpisode,
) {
    private var tache: Job? = null

    /**
     * Déclarations des auditeurs sur le fichier [episode] : pubs déclarées et
     * « pas une pub », appliquées une fois la durée du fichier connue.
     */
    fun demarrer(episode: String?) {
        // Cancels the previous file's task so its declarations are never applied to this one.
        arreter()
        if (episode == null) return
        val analyses = svc.radios.emissions.analyses ?: return
        if (!analyses.estCle(episode)) return
        tache = svc.scope.launch {
            val decl = analyses.declarations(episode) ?: return@launch
            // The declarations are expressed against the file's duration. If that duration stays
            // unknown, nothing is applied.
            val duree = pubs.attendreDuree() ?: return@launch
            val pubsD = decl.pubs(duree)
            val exclues = decl.contestees(duree)
            // With both lists empty, nothing is applied or logged.
            if (pubsD.isEmpty() && exclues.isEmpty()) return@launch
            pubs.appliquerDeclarations(pubsD, exclues)
            JournalPrechargement.noter(
                "émission : ${pubsD.size} pub(s) et ${exclues.size} « pas une pub » " +
                    "déclarées par des auditeurs pour ce fichier (durée ${duree} ms)"
            )
        }
    }

    fun arreter() {
        tache?.cancel()
        tache = null
    }
}
