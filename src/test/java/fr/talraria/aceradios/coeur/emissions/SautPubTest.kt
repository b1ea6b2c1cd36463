/*
 * Checks the ad decisions for a playback position and the content bounds once ads are removed. The
 * two plages are a sure one at 10–40 s and a doubtful one at 60–90 s with confidence 0.6. The last
 * two numbers given to `decider` act as thresholds: 0.6 is below 0.8, so the doubtful plage is
 * never acted on by itself, and it is proposed only while 0.6 reaches the second threshold.
 */
package fr.talraria.aceradios.coeur.emissions

import org.junit.Assert.assertEquals
import org.junit.Test

class SautPubTest {
    private val sure = PlagePub(10_000, 40_000, SourcePub.NOTES)
    private val douteuse = PlagePub(60_000, 90_000, SourcePub.SERVEUR, confiance = 0.6)

    @Test
    fun uneSurePubEstSauteeOuCondenseeUneDouteuseSeulementProposee() {
        val plages = listOf(sure, douteuse)
        // At 15 s, inside the sure plage, the decision carries 40 000, the plage's end, as the
        // point to jump to.
        assertEquals(DecisionPub.Sauter(sure, 40_000), SautPub.decider(plages, 15_000, ModePubs.SAUTER, emptySet(), 0.8, 0.5))
        assertEquals(DecisionPub.Condenser(sure, 40_000), SautPub.decider(plages, 15_000, ModePubs.CONDENSER, emptySet(), 0.8, 0.5))
        // Déjà sautée, ou mode « rien » : seulement proposée.
        assertEquals(DecisionPub.Proposer(sure), SautPub.decider(plages, 15_000, ModePubs.SAUTER, setOf(10_000L), 0.8, 0.5))
        assertEquals(DecisionPub.Proposer(douteuse), SautPub.decider(plages, 70_000, ModePubs.SAUTER, emptySet(), 0.8, 0.5))
        // A second threshold of 0.7 is above the confidence of 0.6, so the doubtful plage is not
        // even proposed.
        assertEquals(DecisionPub.Rien, SautPub.decider(plages, 70_000, ModePubs.SAUTER, emptySet(), 0.8, 0.7))
        // At exactly 40 000, the end of the sure plage, nothing applies: the end is not part of
        // the plage.
        assertEquals(DecisionPub.Rien, SautPub.decider(plages, 40_000, ModePubs.SAUTER, emptySet(), 0.8, 0.5))
        assertEquals(listOf(sure), SautPub.automatiques(plages, ModePubs.CONDENSER, emptySet(), 0.8, 0.5))
    }

    @Test
    fun lesBornesDuContenuSontRefaitesSansLaPubEcartee() {
        val tete = PlagePub(0, 20_000, SourcePub.SERVEUR)
        val ecartee = PlagePub(20_000, 50_000, SourcePub.SERVEUR)
        // The expected start, 20 000, is the end of `tete`, the only plage in the second list; the
        // end of `ecartee`, 50 000, does not move it.
        val bornes = BornesContenu.apresRetrait(listOf(tete, ecartee), listOf(tete), null, 600_000, 50_000, 590_000)
        assertEquals(20_000L to 590_000L, bornes)
    }
}
