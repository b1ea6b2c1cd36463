package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.EtatPrechargement
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Journal de diagnostic du préchargement : garde les derniers événements (transitions d'état,
 * messages notés) avec leur heure, et l'état courant.
 * Borné : ne dépasse jamais [MAX] lignes.
 */
object JournalPrechargement {
    private const val MAX = 200
    private val heure = DateTimeFormatter.ofPattern("HH:mm:ss")
    private val lignes = ArrayDeque<String>()

    private val _etat = MutableStateFlow<EtatPrechargement>(EtatPrechargement.EnAttente("aucune écoute"))
    val etat: StateFlow<EtatPrechargement> = _etat.asStateFlow()

    @Synchronized
    fun noter(message: String) {
        // Évite de répéter le même message coup sur coup.
        if (lignes.lastOrNull()?.substringAfter(' ') == message) return
        // The time has no space in it, so the repeat check in noter compares exactly the message
        // text.
        lignes.addLast("${LocalTime.now().format(heure)} $message")
        // Drops the oldest lines first, keeping at most MAX.
        while (lignes.size > MAX) lignes.removeFirst()
    }

    fun etat(e: EtatPrechargement) {
        // An equal state is ignored, so re-reporting the current state adds no line to the
        // journal.
        if (_etat.value == e) return
        _etat.value = e
        noter(
            when (e) {
                is EtatPrechargement.Pret -> "prêt : ${e.station}"
                is EtatPrechargement.Connexion -> "connexion : ${e.station}"
                is EtatPrechargement.EnPause -> "en pause (réseau facturé) : ${e.station}"
                is EtatPrechargement.EnAttente -> "en attente : ${e.raison}"
            },
        )
    }

    /** Le journal, une ligne par événement, du plus ancien au plus récent. */
    @Synchronized
    fun texte(): String = lignes.joinToString("\n")
}
