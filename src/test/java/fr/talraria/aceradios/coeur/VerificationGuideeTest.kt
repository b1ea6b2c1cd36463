/*
 * Walks the guided-check state through toggle, start, answer, encode/decode, version change and
 * report, each a pure function of the state before it.
 */
package fr.talraria.aceradios.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VerificationGuideeTest {

    private val liste = listOf(
        Verification("a", "T", "faire a", ""),
        Verification("b", "T", "faire b", ""),
        Verification("c", "T", "faire c", ""),
    )

    @Test
    fun leGuideCommenceParLesDemandeesSansResultatEtSurvitALaRelecture() {
        val depart = VerificationGuidee.basculer(EtatVerifications("1.0"), "a")
        // « a » already has a result from `basculer`, so it is left out; the requested « c » comes
        // first, then the remaining « b ».
        var e = VerificationGuidee.commencer(depart, liste, listOf("c"))
        assertEquals(listOf("c", "b"), e.ordre)
        // The note is stored trimmed under « c », and the current item moves on to « b ».
        e = VerificationGuidee.repondre(e, Resultat.PROBLEME, "  coupe le son ")
        assertEquals("b", e.courante)
        val relu = VerificationGuidee.decoder(VerificationGuidee.encoder(e), "1.0")
        assertEquals(e, relu)
        assertEquals("coupe le son", relu.notes["c"])
        // Une autre version repart de zéro.
        assertFalse(VerificationGuidee.decoder(VerificationGuidee.encoder(e), "1.1").guide)
        assertTrue(VerificationGuidee.rapport("1.0", "X", liste, relu.resultats, relu.notes, listOf("b"), emptyList())
            .contains("Demandées, sans réponse : b"))
    }
}
