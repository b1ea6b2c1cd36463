package fr.talraria.aceradios

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/**
 * Le remplaçant du site (stubs/serveur.py), démarré une fois pour toute la JVM des tests.
 * Un test y pointe l'app par son réglage : `reglages.changerBase(SiteRemplacement.base)`.
 * La JVM lui fait confiance par -Djavax.net.ssl.trustStore (pom.xml, surefire) et trouve les
 * services extérieurs qu'il remplace par -Djdk.net.hosts.file (target/stubs/hosts, qu'il écrit au
 * démarrage) : leurs noms vont vers une adresse 127.x propre à ce démarrage, port 443.
 */
object SiteRemplacement {
    /**
     * Takes the nearest folder, going up, that contains the script; if none has it, `first` throws
     * when the object is initialised.
     */
    private val racine = generateSequence(File("").absoluteFile) { it.parentFile }
        .first { File(it, "stubs/serveur.py").isFile }

    /** Adresse du site remplaçant, https://localhost:PORT. */
    val base: String by lazy {
        MagasinCles.installer()
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // server can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // Une adresse de boucle par démarrage : deux JVM de tests ne se disputent pas le port 443.
        val ip = "127.1.${port shr 8}.${port and 255}"
        val processus = ProcessBuilder("python3", "stubs/serveur.py", "--port", "$port", "--ip", ip)
            .directory(racine).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { processus.destroy() })
        // The first line tells the server listens; the rest of its journal is read and dropped.
        val lignes = processus.inputStream.bufferedReader()
        val premiere = lignes.readLine()
        // The check fails with the line that was read, or with null if the process ended without
        // printing anything.
        check(premiere?.startsWith("stubs: https://") == true) { "stubs/serveur.py : $premiere" }
        // Draining the output keeps the server from blocking on a full pipe.
        Thread { lignes.forEachLine { } }.apply { isDaemon = true }.start()
        "https://localhost:$port"
    }

    /** Un code d'enrôlement neuf, délivré par le remplaçant pour le compte [pseudo]. */
    fun code(pseudo: String = "camille"): String {
        val p = ProcessBuilder("python3", "stubs/serveur.py", "code", pseudo).directory(racine).start()
        // The return value of waitFor is not checked; readText then waits until the process closes
        // its output.
        p.waitFor(20, TimeUnit.SECONDS)
        return p.inputStream.bufferedReader().readText().trim()
    }
}
