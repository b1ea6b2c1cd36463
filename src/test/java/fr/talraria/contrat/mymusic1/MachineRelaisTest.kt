/*
 * Drives MachineRelais through the audio-focus sequence that hands playback to myMusic and takes
 * it back. Each event returns the ActionRelais the caller should perform, and repeating an event
 * that no longer applies returns Rien. Fondu is checked on its own: a fade in reaches half volume
 * halfway through, and a fade that has not started is at full volume.
 */
package fr.talraria.contrat.mymusic1

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MachineRelaisTest {
    @Test
    fun laRadioRendLaMainEnFonduPuisLaReprendEnFondu() {
        val m = MachineRelais()
        assertEquals(ActionRelais.DemanderFocus, m.prendreLaMain())
        // A second request while focus is pending must not ask again.
        assertEquals(ActionRelais.Rien, m.prendreLaMain())              // focus déjà demandé
        assertTrue(m.focusAccorde() is ActionRelais.FonduEntrant)
        assertTrue(m.focusPerdu() is ActionRelais.FonduSortant)         // myMusic prend le relais
        assertEquals(ActionRelais.Pause, m.fonduSortantTermine())
        // The fade-out has already led to a pause, so a second end notice does nothing.
        assertEquals(ActionRelais.Rien, m.fonduSortantTermine())
        assertTrue(m.focusRegagne() is ActionRelais.FonduEntrant)       // la radio revient
        // The fade-in's own play() comes back as prendreLaMain, and it must not request focus a
        // second time.
        assertEquals(ActionRelais.Rien, m.prendreLaMain())              // play() du fondu : rien de plus
        assertEquals(ActionRelais.AbandonnerFocus, m.arreter())
        // Focus was abandoned once, so a second stop has nothing to release.
        assertEquals(ActionRelais.Rien, m.arreter())
    }

    @Test
    fun unFocusRefuseNeLaissePasDeFocusARendre() {
        val m = MachineRelais()
        m.prendreLaMain()
        m.focusRefuse()
        // After a refusal, a late grant does nothing, and stopping has no focus to give up.
        assertEquals(ActionRelais.Rien, m.focusAccorde())
        assertEquals(ActionRelais.Rien, m.arreter())
    }

    @Test
    fun leFonduVaDeZeroAUnEnSaDuree() {
        // The assertions fit a duration of 1000 starting at 5000. At 5500 the fade in is halfway,
        // so the volume is 0.5, and it ends exactly at 6000.
        val f = Fondu(1000, true, 5000)
        assertEquals(0.5f, f.volume(5500), 0.001f)
        // For the same timing with false, 4000 is before the start, so the volume is still 1.
        assertEquals(1f, Fondu(1000, false, 5000).volume(4000), 0.001f)
        assertFalse(f.termine(5999))
        assertTrue(f.termine(6000))
    }
}
