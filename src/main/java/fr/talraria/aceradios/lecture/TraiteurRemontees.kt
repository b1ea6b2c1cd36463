package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.FileRemontee
import fr.talraria.aceradios.coeur.Remontee
import fr.talraria.aceradios.coeur.Suite
import fr.talraria.aceradios.donnees.StockFileRemontees
import fr.talraria.aceradios.reseau.Reponse

/** Vide la file : envoie les remontées en attente, applique la suite imposée
 * par la réponse.
 *
 * [maintenant] et [planifier] sont injectés. */
class TraiteurRemontees(
    private val stock: StockFileRemontees,
    private val envoyer: suspend (Remontee) -> Reponse?,
    private val planifier: (delaiS: Long) -> Unit,
    private val maintenant: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    /** [LOTS_MAX]×[TAILLE_LOT] = 200 remontées max. */
    suspend fun traiter(): IssueRemontees {
        repeat(LOTS_MAX) {
            // Expired entries are purged at the current time before each batch of at most 10 is
            // taken.
            val lot = stock.modifier { it.purger(maintenant()); it.prochaines(TAILLE_LOT) }
            if (lot.isEmpty()) return IssueRemontees.TERMINE

            for (remontee in lot) {
                val reponse = envoyer(remontee)
                // Pas de réponse : la file est vidée.
                if (reponse == null) {
                    stock.vider()
                    return IssueRemontees.TERMINE
                }
                val suite = FileRemontee.suite(reponse.code)
                // The outcome is saved before acting on it, so the returns below keep the entry's
                // new state.
                stock.modifier { it.traiter(remontee.numero, suite) }
                when (suite) {
                    Suite.SUSPENDRE -> return IssueRemontees.TERMINE
                    // Le délai demandé par la réponse, borné entre 1 s et 1 h,
                    // pilote le prochain envoi.
                    Suite.REESSAYER ->
                        return reponse.retryAfter?.let {
                            // A retry-after of 0 becomes 1 s, and 7200 becomes 3600 s.
                            planifier(it.coerceIn(1, 3600))
                            IssueRemontees.TERMINE
                        } ?: IssueRemontees.REESSAYER_PLUS_TARD
                    // The entry is settled, so the loop moves on to the next one.
                    Suite.RETIREE -> Unit
                }
            }
        }
        // After 20 batches the result is TERMINE even if entries remain.
        return IssueRemontees.TERMINE
    }

    private companion object {
        const val TAILLE_LOT = 10
        const val LOTS_MAX = 20
    }
}
