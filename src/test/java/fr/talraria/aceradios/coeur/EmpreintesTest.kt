/*
 * Builds synthetic 8 kHz songs, fingerprints two of them into an in-memory index from hash to
 * (track, offset), then checks that a noisy excerpt is matched to its song and offset and that
 * unknown audio matches nothing. `Empreintes.calculer` gives the hashes and their offsets,
 * `scorer` looks each one up through the lambda, and `choisir` turns the best track id into a name
 * through its own lambda.
 */
package fr.talraria.aceradios.coeur

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EmpreintesTest {
    /** Un « morceau » : des accords de trois notes tirées au sort, changés toutes les 0,1 s. */
    private fun morceau(graine: Int, secondes: Int): ShortArray {
        val r = Random(graine)
        val notes = List(secondes * 10) { DoubleArray(3) { 150.0 + r.nextDouble() * 3500 } }
        // 8000 samples per second; sample i uses chord i/800, which changes every 0.1 s. Three
        // sines of amplitude 6000 plus noise within ±1000 stay within ±19000, inside the Short
        // range.
        return ShortArray(secondes * 8000) { i ->
            val n = notes[i / 800]
            (n.sumOf { sin(2 * PI * it * i / 8000) } * 6000 + (r.nextDouble() - 0.5) * 2000).toInt().toShort()
        }
    }

    @Test
    fun unExtraitBruiteRetrouveSonMorceauEtSonDecalage() {
        val a = morceau(1, 20)
        val b = morceau(2, 20)
        val index = HashMap<Int, MutableList<Pair<Long, Int>>>()
        for ((piste, pcm) in listOf(1L to a, 2L to b))
            for (e in Empreintes.calculer(pcm)) index.getOrPut(e.hash) { mutableListOf() }.add(piste to e.decalage)
        val bruit = Random(3)
        // 8 s prises 100 trames (3,2 s) après le début du premier morceau, avec un autre bruit.
        val extrait = ShortArray(64000) { (a[25600 + it] + (bruit.nextDouble() - 0.5) * 2000).toInt().toShort() }

        val scores = CorrespondanceEmpreintes.scorer(Empreintes.calculer(extrait)) { index[it].orEmpty() }
        val choix = CorrespondanceEmpreintes.choisir(scores) { if (it == 1L) "a" else "b" }

        assertEquals("a", choix?.morceau)
        assertEquals(100, choix?.delta)
        // Un son que la base ne connaît pas ne nomme rien.
        val inconnu = CorrespondanceEmpreintes.scorer(Empreintes.calculer(morceau(4, 8))) { index[it].orEmpty() }
        assertNull(CorrespondanceEmpreintes.choisir(inconnu) { if (it == 1L) "a" else "b" })
    }
}
