/*
 * Invokes every zero-argument method declared by six dependency containers on the application and
 * requires each result to be non-null, with 60 services in all.
 */
package fr.talraria.aceradios

import fr.talraria.aceradios.dependances.DependancesEmissions
import fr.talraria.aceradios.dependances.DependancesImages
import fr.talraria.aceradios.dependances.DependancesMur
import fr.talraria.aceradios.dependances.DependancesSite
import fr.talraria.aceradios.dependances.DependancesStations
import fr.talraria.aceradios.dependances.DependancesTitres
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(LanceurApp::class)
class RadiosAppTest {
    /** Android crée RadiosApp par son constructeur sans argument, puis onCreate : chaque service de chaque conteneur se construit. */
    @Test
    fun chaqueConteneurConstruitSesServices() {
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        val groupes = listOf(
            DependancesSite::class.java, DependancesStations::class.java, DependancesTitres::class.java,
            DependancesImages::class.java, DependancesMur::class.java, DependancesEmissions::class.java,
        )
        // invoke(app) works only because the app implements each container; the method name is
        // kept as the failure message.
        val services = groupes.flatMap { g -> g.declaredMethods.filter { it.parameterCount == 0 }.map { it.name to it.invoke(app) } }
        services.forEach { (nom, service) -> assertNotNull(nom, service) }
        // The count is fixed, so adding or removing a zero-argument service in these containers
        // means updating it.
        assertEquals(60, services.size)
    }
}
