package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.BlocCredits
import fr.talraria.aceradios.coeur.BlocLiens
import fr.talraria.aceradios.coeur.BlocWikipedia
import fr.talraria.aceradios.coeur.FicheDiffusions
import fr.talraria.aceradios.radios
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Crée et retient l'état d'une fiche titre pour [artiste] et [titre], puis lance son chargement.
 */
@Composable
fun rememberEtatFicheTitre(artiste: String, titre: String): EtatFicheTitre {
    val radios = LocalContext.current.radios
    val scope = rememberCoroutineScope()
    // A new state is built whenever artiste or titre changes.
    val etat = remember(artiste, titre) { EtatFicheTitre(radios, scope, artiste, titre) }
    // Keyed on the state, so charger runs once per instance.
    LaunchedEffect(etat) { etat.charger() }
    return etat
}

/**
 * État et opérations d'une fiche titre :
 * chargements paresseux (diffusions d'abord, le reste à la demande), déduplication des requêtes
 * et réessais.
 */
class EtatFicheTitre(
    private val app: RadiosApp,
    private val portee: CoroutineScope,
    val artiste: String,
    val titre: String,
) {
    /** `musicbrainz.mbidRecording` des diffusions, passé aux requêtes des fiches. */
    private var mbidSite: String? = null

    var diffusions by mutableStateOf<Charge<FicheDiffusions>>(Charge.EnCours)
        private set
    var credits by mutableStateOf<Charge<BlocCredits>>(Charge.EnCours)
        private set
    var wikipedia by mutableStateOf<Charge<BlocWikipedia>>(Charge.EnCours)
        private set
    var liens by mutableStateOf<Charge<BlocLiens>>(Charge.EnCours)
        private set

    /** Les blocs à la demande attendent la fin du chargement des diffusions. */
    private val diffusionsLues = CompletableDeferred<Unit>()
    private val demandes = mutableSetOf<BlocFicheTitre>()

    /** Charge la fiche. Un échec du mur part dans le bloc Diffusions. */
    suspend fun charger() = try {
        diffusions = app.mur.diffusions(artiste, titre).fold(
            onSuccess = { Charge.Pret(it) },
            onFailure = { Charge.Echec(it.message ?: "Site injoignable.") },
        )
        // Stays null when the diffusions failed or carry no MusicBrainz recording; the fiche
        // requests then run with null.
        mbidSite = (diffusions as? Charge.Pret)?.valeur?.musicbrainz?.mbidRecording
    } finally {
        // `finally` : un échec à charger les diffusions (ou l'annulation) ne doit pas
        // suspendre les blocs à la demande pour toujours.
        diffusionsLues.complete(Unit)
    }

    /** Ouvre un bloc : le charge une seule fois, après les diffusions. */
    fun ouvrir(b: BlocFicheTitre) {
        // The outer braces are the branch body; the inner braces are the suspend lambda that the
        // branch yields.
        val charge: (suspend () -> Unit)? = when (b) {
            BlocFicheTitre.CREDITS ->
                { { credits = Charge.Pret(app.fiches.credits(artiste, titre, mbidSite)) } }
            BlocFicheTitre.WIKIPEDIA ->
                { { wikipedia = Charge.Pret(app.fiches.wikipedia(artiste, titre, mbidSite)) } }
            BlocFicheTitre.AUTRES ->
                { { liens = Charge.Pret(app.fiches.liens(artiste, titre, mbidSite)) } }
            else -> null
        }
        // add returns false for a block already requested, so each block loads only once; blocks
        // without a loader are never recorded.
        if (charge == null || !demandes.add(b)) return
        // Waiting for diffusionsLues ensures mbidSite has been set, or left null, before the fiche
        // request reads it.
        portee.launch { diffusionsLues.await(); charge() }
    }

    fun reessayerDiffusions() {
        // Setting EnCours before launching shows the loading state at once, not after the request
        // starts.
        diffusions = Charge.EnCours
        portee.launch {
            diffusions = app.mur.diffusions(artiste, titre).fold(
                onSuccess = { Charge.Pret(it) },
                onFailure = { Charge.Echec(it.message ?: "Site injoignable.") },
            )
        }
    }

    fun reessayerCredits() {
        credits = Charge.EnCours
        // CREDITS stays in demandes, so reopening it does not start a second load beside this
        // retry.
        demandes.removeAll(listOf(BlocFicheTitre.WIKIPEDIA, BlocFicheTitre.AUTRES))
        // Wikipédia et les liens se rechargent à la prochaine ouverture ; un bloc déjà prêt
        // repasse en cours.
        if (wikipedia is Charge.Pret) wikipedia = Charge.EnCours
        if (liens is Charge.Pret) liens = Charge.EnCours
        portee.launch {
            credits = Charge.Pret(app.fiches.credits(artiste, titre, mbidSite, true))
        }
    }

    fun reessayerWikipedia() {
        wikipedia = Charge.EnCours
        portee.launch {
            wikipedia = Charge.Pret(app.fiches.wikipedia(artiste, titre, mbidSite, true))
        }
    }

    fun reessayerLiens() {
        liens = Charge.EnCours
        portee.launch { liens = Charge.Pret(app.fiches.liens(artiste, titre, mbidSite, true)) }
    }
}
