package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.FileProblemes
import fr.talraria.aceradios.coeur.emissions.ProblemeSignale
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Les problèmes signalés, gardés d'un démarrage à l'autre.
 *
 * Le fichier est optionnel : sans lui la liste ne vit que le temps de la
 * session. Chaque changement s'y inscrit aussitôt.
 */
class DepotProblemes(private val fichier: File? = null) {
    /**
     * If the file is absent, is not a regular file or cannot be read, depuisJson receives null and
     * construction still succeeds.
     */
    private val _liste = MutableStateFlow(
        FileProblemes.depuisJson(
            fichier?.takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() },
        ),
    )

    /** La file entière, envoyés compris. */
    val liste: StateFlow<List<ProblemeSignale>> = _liste.asStateFlow()

    /** Le problème de cette émission s'il a déjà été signalé. */
    fun de(cle: String): ProblemeSignale? = FileProblemes.trouver(_liste.value, cle)

    /** Les signalements à transmettre. */
    fun enAttente(): List<ProblemeSignale> = FileProblemes.enAttente(_liste.value)

    /** Inscrit ce signalement. */
    @Synchronized
    fun ajouter(p: ProblemeSignale) = changer { FileProblemes.ajouter(it, p) }

    /** Note que ce signalement est parti. */
    @Synchronized
    fun marquerEnvoye(cle: String) = changer { FileProblemes.marquerEnvoye(it, cle) }

    /** Retire ce signalement de la file. */
    @Synchronized
    fun retirer(cle: String) = changer { FileProblemes.retirer(it, cle) }

    private fun changer(f: (List<ProblemeSignale>) -> List<ProblemeSignale>) {
        // Memory is updated first. If the write fails, the error is swallowed and the file may lag
        // behind liste.
        _liste.value = f(_liste.value)
        val fichierCible = fichier ?: return
        runCatching {
            // Missing parent directories are created on every write.
            fichierCible.parentFile?.mkdirs()
            fichierCible.writeText(FileProblemes.versJson(_liste.value))
        }
    }
}
