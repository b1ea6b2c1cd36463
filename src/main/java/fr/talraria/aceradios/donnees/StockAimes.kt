package fr.talraria.aceradios.donnees

import android.content.Context

import fr.talraria.aceradios.coeur.TitreAime
import fr.talraria.aceradios.coeur.TitresAimes

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Source unique des « titres aimés », persistée dans `titres-aimes.json`. Les mutations se font
 * sous verrou puis publication d'un snapshot.
 */
class StockAimes(context: Context) {

    private val fichier = File(context.filesDir, "titres-aimes.json")

    /** Écritures sérialisées en arrière-plan : jamais sur le thread appelant. */
    private val ecriture = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Read once, on the constructing thread. It is null when the file is absent. Both parsers
     * below use this same text.
     */
    private val texte: String? = fichier.takeIf(File::isFile)?.readText()

    /** Liaisons corrigées à la lecture. */
    val corrigesTopic: List<Pair<TitreAime, TitreAime>> = TitresAimes.topicsDans(texte)

    private val aimes: TitresAimes = TitresAimes.charger(texte)

    private val _liste = MutableStateFlow(aimes.tous())
    val liste: StateFlow<List<TitreAime>> = _liste.asStateFlow()

    /** Appelé quand un morceau est aimé. */
    var surAjout: ((TitreAime) -> Unit)? = null

    /**
     * Must stay below aimes, _liste and ecriture, which modifier uses during construction.
     */
    init {
        // Réécrit le fichier si des liaisons ont été corrigées à la lecture.
        if (corrigesTopic.isNotEmpty()) modifier { }
    }

    /** Étoile : retirer si présent, ajouter sinon. Retourne le nouvel état. */
    fun basculer(t: TitreAime): Boolean =
        modifier { it.basculer(t) }.also { if (it) surAjout?.invoke(t) }

    /** Retrait depuis la bibliothèque. */
    fun retirer(cle: String) {
        modifier { it.retirer(cle) }
    }

    /** Lien manuel vers une vidéo. */
    fun lier(cle: String, videoId: String?): Boolean = modifier { it.lier(cle, videoId) }

    /** Enregistre la fiche Synchro connue du morceau courant. */
    fun appliquerSynchro(artiste: String, titre: String, le: Long?, youtube: String?, stationId: String?) {
        modifier { it.appliquerSynchro(artiste, titre, le, youtube, stationId) }
    }

    fun retirerSynchro(cleSynchro: String) {
        modifier { it.retirerSynchro(cleSynchro) }
    }

    /** Liaison automatique vers une vidéo. */
    fun lierAuto(cle: String, videoId: String): Boolean = modifier { it.lierAuto(cle, videoId) }

    fun proposerPiste(cle: String, videoId: String?): Boolean = modifier { it.proposerPiste(cle, videoId) }

    private fun <T> modifier(bloc: (TitresAimes) -> T): T {
        // One lock covers the mutation, the publication, the serialisation and the queuing of the
        // write, so the published list and the text written always match, in the same order.
        val resultat = synchronized(this) {
            val resultat = bloc(aimes)                 // muter le métier.
            _liste.value = aimes.tous()                // publier un snapshot NEUF (jamais la liste mutée sur place).
            val texte = aimes.serialiser()             // snapshot cohérent pour la persistance.
            // The write runs on a single-slot dispatcher, so the shared .tmp file is never written by
            // two coroutines at once.
            ecriture.launch {
                // écriture atomique : tmp puis rename (évite un titres-aimes.json tronqué si le process meurt).
                val tmp = File(fichier.parentFile, "titres-aimes.json.tmp")
                tmp.writeText(texte)
                tmp.renameTo(fichier)
            }
            resultat
        }
        // The result comes back before the file is written. Readers of liste see the change at
        // once, while the disk can lag.
        return resultat
    }
}
