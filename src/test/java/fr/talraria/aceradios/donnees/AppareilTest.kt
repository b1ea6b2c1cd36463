/*
 * Checks that `Appareil` stores the device token encrypted in the « appareil » preferences, gives
 * it only for the base it was saved with, keeps it while the name and rights change, and removes
 * everything on `oublier`. Every instance gets the same key from the lambda, so a new instance can
 * read what an earlier one wrote.
 */
package fr.talraria.aceradios.donnees

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppareilTest {

    private val contexte: Context = ApplicationProvider.getApplicationContext()
    /**
     * A fixed 32-byte AES key that every instance shares in this test.
     */
    private val cle = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")

    @Test
    fun leJetonEstGardeChiffreEtNeSertQuASaBase() {
        val appareil = Appareil(contexte) { cle }
        appareil.enregistrer("https://a.example", 12L, "jeton-secret", listOf("titres"), "Salon")

        assertEquals("jeton-secret", appareil.jetonPour("https://a.example"))
        assertNull(appareil.jetonPour("https://b.example"))
        // Reads the raw preference values, to check that the token never appears there in plain
        // text.
        val brut = contexte.getSharedPreferences("appareil", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(brut.contains("jeton-secret"))

        // Relu par une autre instance ; les droits changent, le jeton reste.
        val relu = Appareil(contexte) { cle }
        relu.majInfos("Cuisine", listOf("titres", "favoris"))
        assertEquals(12L, relu.infos.value?.numero)
        assertEquals(listOf("titres", "favoris"), relu.infos.value?.droits)
        assertEquals("jeton-secret", relu.jetonPour("https://a.example"))

        relu.oublier()
        assertNull(relu.infos.value)
        // A new instance also finds no token, so `oublier` cleared the stored data too.
        assertNull(Appareil(contexte) { cle }.jetonPour("https://a.example"))
    }
}
