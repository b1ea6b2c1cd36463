/*
 * Checks that Adresses.httpsPublique returns null for loopback, private and link-local hosts in
 * full, abbreviated, IPv4-mapped or shortened IPv4 spellings, and returns public HTTPS URLs, ports
 * included, unchanged.
 */
package fr.talraria.aceradios.coeur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AdressesTest {
    @Test
    fun unHoteLocalOuPriveEstRefuseSousToutesSesFormes() {
        // IPv6 en entier ou non abrégée, IPv4 en moins de quatre parties.
        for (hote in listOf("[0:0:0:0:0:0:0:1]", "[::0001]", "[fd00:0:0::1]", "[fe90::1]", "[::ffff:127.0.0.1]", "127.1", "10.1.2"))
            // The host doubles as the failure message, naming which spelling was wrongly accepted.
            assertNull(hote, Adresses.httpsPublique("https://$hote/flux.xml"))
        for (u in listOf("https://[2606:4700::1111]/flux.xml", "https://1.1.1.1/flux.xml", "https://exemple.fr:8443/flux.xml"))
            assertEquals(u, Adresses.httpsPublique(u))
    }
}
