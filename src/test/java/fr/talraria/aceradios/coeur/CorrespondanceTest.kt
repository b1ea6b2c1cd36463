/*
 * Checks that `Correspondance.correspond`, given the artist and title of two songs, finds the same
 * song written differently (artists swapped with « feat. » or « & », another case, a bracketed
 * edit, an added artist), and rejects a shared title with no shared artist or a shared artist with
 * another title.
 */
package fr.talraria.aceradios.coeur

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CorrespondanceTest {
    @Test
    fun memeMorceauEcritAutrement() {
        assertTrue(Correspondance.correspond("Daft Punk feat. Pharrell Williams", "Get Lucky (Radio Edit)", "PHARRELL WILLIAMS & Daft Punk", "Get lucky"))
        assertTrue(Correspondance.correspond("Stromae", "Alors on danse", "Stromae, Kanye West", "Alors On Danse"))
        // Même titre, aucun artiste en commun ; même artiste, autre titre.
        assertFalse(Correspondance.correspond("Céline Dion", "Pour que tu m'aimes encore", "Elsa", "Pour que tu m'aimes encore"))
        assertFalse(Correspondance.correspond("Stromae", "Papaoutai", "Stromae", "Formidable"))
    }
}
