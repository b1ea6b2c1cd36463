/*
 * Keeps reports about emissions and episodes in a local store and posts them to a server, holding
 * failed ones for retry. signaler stores a report with a fresh timestamp and sends it at once,
 * while rejouer resends pending ones. Both use envoyer, which classifies the response and either
 * marks the report sent, drops it, or sets a shared pause that blocks rejouer.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.CleAudd
import fr.talraria.aceradios.coeur.emissions.CibleProbleme
import fr.talraria.aceradios.coeur.emissions.IssueProbleme
import fr.talraria.aceradios.coeur.emissions.LibellesProbleme
import fr.talraria.aceradios.coeur.emissions.ProblemeSignale
import fr.talraria.aceradios.coeur.emissions.SignalerProbleme
import fr.talraria.aceradios.reseau.Reponse
import kotlinx.coroutines.flow.StateFlow

class ServiceProblemes(
    private val depot: DepotProblemes,
    private val poster: suspend (String) -> Reponse?,
    private val droits: () -> List<String>?,
    private val enrole: () -> Boolean,
    private val auCatalogue: (String) -> Boolean,
    private val maintenant: () -> Long = System::currentTimeMillis,
) {
    val liste: StateFlow<List<ProblemeSignale>>
        get() = depot.liste

    /**
     * Epoch ms before which rejouer does nothing; 0 means no pause, and a successful send resets
     * it.
     */
    private var pauseJusqua = 0L

    fun existant(cible: CibleProbleme, emission: String, episode: String?): ProblemeSignale? =
        depot.de(ProblemeSignale.cle(cible, emission, episode))

    fun autorise(): Boolean {
        if (!enrole()) return false
        val list = droits() ?: return false
        // Needs enrolment, a non-null rights list and at least one of DROITS granted by
        // CleAudd.peut.
        return DROITS.any { CleAudd.peut(list, it) }
    }

    fun peutSignaler(emission: String, episode: String? = null): Boolean =
        autorise() && SignalerProbleme.idEmissionValide(emission) &&
            auCatalogue(emission) &&
            (episode == null || SignalerProbleme.identifiantValide(episode))

    suspend fun signaler(p: ProblemeSignale): ResultatProbleme {
        if (!autorise() || !SignalerProbleme.envoyable(p)) {
            return ResultatProbleme("Signalement impossible pour cet élément.", null)
        }
        // Stored before posting so a failed send stays pending for rejouer; envoyer then rereads
        // this stored copy by key.
        depot.ajouter(
            p.copy(
                le = maintenant(),
            ),
        )
        val issue = envoyer(p.cle)
        return resultat(issue)
    }

    suspend fun rejouer() {
        if (maintenant() < pauseJusqua || !autorise()) return
        for (p in depot.enAttente()) {
            val issue = envoyer(p.cle)
            // Stops at the first transient failure so the remaining reports wait out the pause.
            if (issue is IssueProbleme.Passager) break
        }
    }

    private suspend fun envoyer(cle: String): IssueProbleme {
        // A missing entry, a thrown error or a null response all count as transient with no server
        // delay.
        val courant = depot.de(cle) ?: return IssueProbleme.Passager(null)
        val recu =
            try {
                poster(SignalerProbleme.corps(courant))
            } catch (_: Throwable) {
                null
            }
        val issue =
            if (recu == null) {
                IssueProbleme.Passager(null)
            } else {
                SignalerProbleme.issue(recu.code, recu.corps, recu.retryAfter)
            }
        // Recu marks the report sent, NonAutorise and Refuse delete it, and Passager keeps it and
        // pauses for the larger of attenteS×1000 and PAUSE_MS: attenteS 60 gives 300000 ms, 600
        // gives 600000.
        when (issue) {
            is IssueProbleme.Recu -> {
                depot.marquerEnvoye(cle)
                pauseJusqua = 0L
            }
            is IssueProbleme.Passager -> {
                // Délai demandé par le serveur (en secondes), jamais inférieur à PAUSE_MS
                pauseJusqua =
                    maintenant() +
                        ((issue.attenteS?.times(1000)) ?: PAUSE_MS).coerceAtLeast(PAUSE_MS)
            }
            IssueProbleme.NonAutorise, is IssueProbleme.Refuse -> depot.retirer(cle)
        }
        return issue
    }

    private fun resultat(i: IssueProbleme) = ResultatProbleme(LibellesProbleme.message(i), i)

    companion object {
        // Five minutes, 300000 ms.
        const val PAUSE_MS = 5L * 60 * 1000
        val DROITS = listOf("signaler_contenu", "signaler")
    }
}
