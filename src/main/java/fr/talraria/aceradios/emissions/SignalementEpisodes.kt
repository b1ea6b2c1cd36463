package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.AnalyseFlux
import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.LectureMisesAJour
import fr.talraria.aceradios.coeur.emissions.ReponseSignalement
import fr.talraria.aceradios.coeur.emissions.SignalementEpisode
import fr.talraria.aceradios.reseau.Reponse

import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Relit les flux des émissions, dépose le nouvel épisode à jouer et le signale,
 * puis relit le canal pour vérifier que l'épisode signalé y est entré.
 */
internal class SignalementEpisodes(
    private val reglages: ReglagesSignalement,
    private val auCatalogue: (String) -> Boolean,
    private val lireFlux: suspend (String, String?, String?) -> Reponse,
    private val lireCanalFrais: suspend (String) -> Reponse,
    private val envoyer: suspend (String) -> Reponse,
    private val deposer: (Emission, Episode) -> Unit,
    private val canalAJour: suspend (Emission) -> Unit,
    private val portee: CoroutineScope,
    private val horloge: () -> Long = { System.currentTimeMillis() / 1000 },
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    /** Une seule relecture à la fois. */
    private val verrou = Mutex()

    /** Relevé de chaque émission : quand elle a été lue, avec son ETag et sa date de modification. */
    private class Releve(val luLe: Long, val etag: String?, val modifie: String?)
    // Read and written only while verrou is held.
    private val releves = HashMap<String, Releve>()

    /** Épisodes déjà signalés : jamais deux fois le même. */
    private val signales = HashSet<String>()

    private var dernierHote: String? = null

    /**
     * Relit les flux des émissions données, et renvoie celles qui ont un nouvel épisode.
     */
    suspend fun relire(emissions: List<Emission>): List<NouvelEpisode> = verrou.withLock {
        // Reset on each pass, so the first feed of a pass never waits; spacing applies only within
        // one pass.
        dernierHote = null
        // Dédoublonner par id, en conservant le premier exemplaire trouvé.
        val uniques = emissions.distinctBy { it.id }
        val catalogue = uniques.filter { reglages.parametres.actif && auCatalogue(it.id) }
        // A failure on one emission yields no result for it and does not stop the others.
        catalogue.mapNotNull { runCatching { relireUne(it) }.getOrNull() }
    }

    private suspend fun relireUne(e: Emission): NouvelEpisode? {
        val parametres = reglages.parametres
        val releve = releves[e.id]
        val l = horloge()
        if (!SignalementEpisode.due(releve?.luLe, l, parametres)) return null
        politesse(e.flux)

        val reponse = runCatching { lireFlux(e.flux, releve?.etag, releve?.modifie) }
            .getOrNull()
        if (reponse == null || !reponse.ok) {
            // L'échec compte comme une lecture.
            releves[e.id] = Releve(l, releve?.etag, releve?.modifie)
            return null
        }
        // Garde l'ETag et la date de modification de la réponse, ou à défaut les précédents.
        val nouveauTag = reponse.entetes["ETag"] ?: reponse.etag ?: releve?.etag
        val nouveauModifie = reponse.entetes["Last-Modified"] ?: releve?.modifie
        releves[e.id] = Releve(l, nouveauTag, nouveauModifie)

        val dernier = SignalementEpisode.plusRecent(AnalyseFlux.lire(reponse.corps)) ?: return null
        val cle = SignalementEpisode.cle(dernier)
        if (cle in signales) return null

        // Le dernier épisode du flux est comparé à la copie du canal fraîchement relue.
        val flux = copieDuCanal(e.id) ?: return null
        if (!SignalementEpisode.nouveauPourCanal(dernier, flux)) return null

        // Dépose l'épisode à jouer selon les règles de l'émission, puis le signale.
        val aJouer = SignalementEpisode.aJouer(dernier, e.regles)?.also { deposer(e, it) }
        signaler(e, cle)
        return NouvelEpisode(e, aJouer)
    }

    /**
     * 2 s entre deux flux d'un même hôte.
     */
    private suspend fun politesse(url: String) {
        val hote = url.substringAfter("://").substringBefore('/').lowercase(Locale.ROOT)
        // Only consecutive feeds are compared: hosts A, B, A cause no pause.
        if (hote == dernierHote) pause(ESPACEMENT_MS)
        dernierHote = hote
    }

    /**
     * Les copies du canal fraîchement relu, pour celle-ci. `null` si le canal ne se
     * lit pas.
     */
    private suspend fun copieDuCanal(id: String): CopieFlux? {
        val reponse = runCatching { lireCanalFrais(id) }.getOrNull() ?: return null
        if (!reponse.ok) return null
        // Null if the body cannot be read or has no copy for this id.
        return LectureMisesAJour.copies(reponse.corps)?.get(id)
    }

    private suspend fun signaler(e: Emission, cle: String) {
        val parametres = reglages.parametres
        // Le réglage a pu changer entre la lecture du flux et l'envoi.
        if (!parametres.actif) return

        val reponse = runCatching { envoyer(SignalementEpisode.corps(e.id)) }.getOrNull()
        // L'échec ne se mémorise pas.
        if (reponse == null || !reponse.ok) return

        val resultat = SignalementEpisode.lire(reponse.corps)
        // Seul un signalement accepté est mémorisé.
        val accepte = resultat as? ReponseSignalement.Accepte ?: return
        // Stored before the channel check, so a key is never signalled again even if the channel
        // never shows it.
        signales.add(cle)

        // Relit le canal après le délai demandé, et ne le dit à jour que si l'épisode
        // signalé y est entré.
        portee.launch {
            // The delay comes in seconds: 30 s gives 30_000 ms. This runs in portee, outside
            // verrou, with the settings read at signalling time.
            pause(parametres.delaiCanalS(accepte.reluDansS) * 1000)
            val flux = copieDuCanal(e.id) ?: return@launch
            if (!SignalementEpisode.dansLeCanal(cle, flux)) return@launch
            runCatching { canalAJour(e) }
        }
    }

    companion object {
        const val ESPACEMENT_MS = 2_000L
    }
}
