package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.emissions.ModeSuivi
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.coeur.emissions.synchro.ReglesPodcasts.Etat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ObservationPodcastsTest {
    private val vue = VueEpisode("cle", ecoute = false, posMs = 60_000, dureeMs = 600_000, idLocal = null)

    @Test
    fun unePositionObserveeEstEnCoursMemeReprisApresUneEcoute() {
        // Création : datée de l'adoption de la position.
        val cree = ObservationPodcasts.episodeObserve("em", "ep", vue, null, "Tel", 10_000, 1_000, 2_000)!!
        assertEquals(Etat.EN_COURS, ReglesPodcasts.etatEffectif(cree))
        assertEquals(2_000L, cree.posMaj)
        // Écouté, puis observé non écouté avec une position : la position passe après l'écoute retirée.
        val ecoute = cree.copy(ecoute = true, ecouteMaj = 5_000)
        val repris = ObservationPodcasts.episodeObserve("em", "ep", vue, ecoute, "Tel", 8_000, 1_000, 2_000)!!
        assertEquals(Etat.EN_COURS, ReglesPodcasts.etatEffectif(repris))
        assertEquals(8_000L to 8_001L, repris.ecouteMaj to repris.posMaj)
    }

    @Test
    fun unEpisodeEcouteAilleursSansIdLocalLaisseLEcoutePrecedente() {
        // A fini ici (id seul), B écouté ailleurs sans id local, puis B démarqué ailleurs.
        val s = SuiviEmission("em", ModeSuivi.DERNIER, 0).termine("idA")
        val b = EpisodeRegistre("ref", "u:b", ecoute = true, ecouteMaj = 1_000)
        val ecouteB = ApplicationPodcasts.avecEtatEpisode(s, b, null)
        assertNull(ObservationPodcasts.vueLocale(ecouteB).getValue("u:b").idLocal)
        assertEquals(listOf("idA"), ApplicationPodcasts.avecEtatEpisode(ecouteB, b.copy(ecoute = false, ecouteMaj = 2_000), null).ecoutes)
    }
}
