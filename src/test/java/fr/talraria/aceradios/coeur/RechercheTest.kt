/*
 * Checks that `Recherche.contient` accepts one typo (transposition, deletion or substitution,
 * including at the start of a word) in words of five letters or more when tolerant, and requires
 * an exact match for shorter words, with tolerance off, or with two typos.
 */
package fr.talraria.aceradios.coeur

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RechercheTest {
    @Test
    fun unMotLongToléreUneFauteDeFrappeUnCourtNon() {
        val foin = "nostalgie les plus grands tubes"
        assertTrue(Recherche.contient(foin, "nostalige"))          // transposition
        assertTrue(Recherche.contient(foin, "nostlgie"))           // suppression
        assertTrue(Recherche.contient(foin, "grandz"))             // substitution, début d'un mot
        assertFalse(Recherche.contient(foin, "nostalige", tolerant = false))
        assertFalse(Recherche.contient(foin, "plis"))              // moins de 5 lettres : exact seulement
        assertFalse(Recherche.contient(foin, "nstlgie"))           // deux fautes
    }
}
