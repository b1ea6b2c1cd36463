/*
 * Runs the startup walkthrough as one composable: the current step is kept by name in saveable
 * state, and each step draws its question inside CadreQuestion. The "next" and "skip" callbacks
 * branch on the step, apply its answers (favourite stations, followed programmes, the account
 * answer) and then move on through QuestionCompte or close through finir. The programme step has
 * two phases: validating sets a flag, each ticked programme is then asked for its follow mode, and
 * a LaunchedEffect saves the modes once none remain. Back goes to the previous step while one
 * exists.
 */
package fr.talraria.aceradios.ui.demarrage

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.EtapeDemarrage
import fr.talraria.aceradios.coeur.EtapeDemarrage.EMISSIONS
import fr.talraria.aceradios.coeur.EtapeDemarrage.ENROLEMENT
import fr.talraria.aceradios.coeur.EtapeDemarrage.FIN
import fr.talraria.aceradios.coeur.EtapeDemarrage.MYMUSIC
import fr.talraria.aceradios.coeur.EtapeDemarrage.PUBS
import fr.talraria.aceradios.coeur.EtapeDemarrage.RADIOS
import fr.talraria.aceradios.coeur.QuestionCompte
import fr.talraria.aceradios.coeur.ReponseCompte
import fr.talraria.aceradios.coeur.StationsDeDepart
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
import fr.talraria.aceradios.coeur.emissions.ModeSuivi
import fr.talraria.aceradios.donnees.DepotDemarrage
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.Navigation
import fr.talraria.aceradios.ui.RadiosViewModel
import fr.talraria.aceradios.ui.emissions.ChoixModeEmission

/**
 * Le tuto de démarrage : une question par étape, de l'étape de départ du
 * dépôt jusqu'à la page de fin.
 */
@Composable
fun EcranDemarrage(modele: RadiosViewModel, depot: DepotDemarrage) {
    // L'étape courante survit à la rotation (rememberSaveable), comme les
    // réponses.
    val nom = rememberSaveable { mutableStateOf(depot.depart.name) }
    // The step is saved as its name string and rebuilt through EtapeDemarrage.de on every
    // recomposition.
    val etape = EtapeDemarrage.de(nom.value)
    val recherche = rememberSaveable { mutableStateOf("") }
    // Each change replaces the list with a new ArrayList, so the state sees a new value and the
    // saved list stays a plain list.
    val choisies = rememberSaveable { mutableStateOf<List<String>>(ArrayList()) }
    // Counts stations added over every RADIOS validation. finir reads it to decide on the
    // favourites filter, and PageFin displays it.
    val ajoutees = rememberSaveable { mutableStateOf(0) }

    val contexte = LocalContext.current
    val radios = contexte.radios
    val etatEmissions by radios.catalogueEmissions.etat.collectAsStateWithLifecycle()
    val rechercheEmissions = rememberSaveable { mutableStateOf("") }
    val emissionsCochees = rememberSaveable { mutableStateOf<List<String>>(ArrayList()) }
    // Réponses déjà données, sous la forme « id=code du mode ».
    val modesReponses = rememberSaveable { mutableStateOf<List<String>>(ArrayList()) }
    // Passe à vrai quand on valide l'étape des émissions : leurs modes de
    // suivi sont alors demandés une à une.
    val validationEmissions = rememberSaveable { mutableStateOf(false) }

    val catalogue by modele.catalogue.collectAsStateWithLifecycle()
    val favoris by modele.favoris.collectAsStateWithLifecycle()
    val attente by modele.reglagesAttente.collectAsStateWithLifecycle()
    val enrole = modele.appareil.collectAsStateWithLifecycle().value != null

    // Turns each "id=code" answer into an id-to-mode pair, so "42=x" gives "42" to
    // ModeSuivi.de("x"). An entry with no '=' or an empty id is dropped, and toMap keeps the last
    // answer for a repeated id.
    val modes = modesReponses.value.mapNotNull { pair ->
        val id = pair.substringBefore('=', "").ifEmpty { return@mapNotNull null }
        id to ModeSuivi.de(pair.substringAfter('='))
    }.toMap()
    // While loading, or once a catalogue exists, this stays false, so the step is not skipped too
    // early.
    val emissionsIndisponibles = etatEmissions.catalogue == null && !etatEmissions.chargement &&
        etatEmissions.indisponible
    // Recomputed on each recomposition from the ticked ids and the modes answered so far. It is
    // empty before validation and whenever no catalogue is loaded.
    val aQuestionner = if (validationEmissions.value) {
        etatEmissions.catalogue
            ?.let { EmissionsDeDepart.aQuestionner(it, emissionsCochees.value, modes) }
            .orEmpty()
    } else {
        emptyList()
    }

    // A null target leaves the current step unchanged.
    fun aller(etapeCible: EtapeDemarrage?) {
        if (etapeCible != null) nom.value = etapeCible.name
    }
    fun suivante() = QuestionCompte.suivante(etape, enrole)
    // Met les favoris en filtre s'il y en a, puis quitte le tuto vers l'accueil.
    fun finir(ouvrirDemarrer: Boolean = false) {
        // The favourites filter is set if favourites already existed or if stations were added
        // during this run.
        if (favoris.isNotEmpty() || ajoutees.value > 0) {
            modele.changerFiltres(modele.filtres.value.copy("favoris"))
        }
        // The walkthrough is marked finished before navigating away.
        depot.terminer()
        Navigation.revenirA(Destination.ACCUEIL)
        if (ouvrirDemarrer) Navigation.ouvrir(Ecran.REGLAGES)
    }
    fun validerRadios() {
        // StationsDeDepart works out which chosen stations still need adding, given the current
        // catalogue and favourites. The selection is then cleared.
        val aAjouter = StationsDeDepart.aAjouterAuxFavoris(catalogue.catalogue, choisies.value, favoris)
        aAjouter.forEach(modele::basculerFavori)
        ajoutees.value += aAjouter.size
        choisies.value = ArrayList()
    }
    // Revenir sur l'étape des émissions la saute quand leur catalogue est
    // indisponible.
    fun precedente(): EtapeDemarrage? = QuestionCompte.precedente(etape, enrole)
        ?.let { if (it == EMISSIONS && emissionsIndisponibles) it.precedente() else it }
    // Le catalogue des émissions est actualisé en arrivant sur leur étape.
    LaunchedEffect(etape) {
        // A failed refresh is swallowed here, and the step then relies on the catalogue state
        // collected above.
        if (etape == EMISSIONS) runCatching { radios.catalogueEmissions.actualiser() }
    }
    LaunchedEffect(etape, emissionsIndisponibles) {
        // Keyed on both values, so it also fires when the catalogue turns unavailable while this
        // step is showing. That moves the walkthrough past the step.
        if (etape == EMISSIONS && emissionsIndisponibles) aller(suivante())
    }
    // Une fois toutes les émissions questionnées, les suivis choisis sont
    // enregistrés et l'étape suivante s'ouvre.
    LaunchedEffect(validationEmissions.value, aQuestionner.size) {
        // Keyed on the list size, so it reruns after each answer or cancellation. A missing
        // catalogue also gives an empty list; then nothing is followed, but the answers are still
        // reset.
        if (validationEmissions.value && aQuestionner.isEmpty()) {
            // The ids already followed are passed in so aSuivre can take them into account.
            etatEmissions.catalogue?.let { catalogueCharge ->
                EmissionsDeDepart.aSuivre(catalogueCharge, emissionsCochees.value, modes, radios.suivisEmissions.suivis.value.map { it.id }.toSet())
                    .forEach { (emission, suivi) -> radios.suivisEmissions.suivre(emission.id, suivi) }
            }
            emissionsCochees.value = ArrayList()
            modesReponses.value = ArrayList()
            // Clearing the flag empties aQuestionner again and stops this effect from repeating.
            validationEmissions.value = false
            aller(suivante())
        }
    }
    // Mode de suivi de la prochaine émission à questionner.
    aQuestionner.firstOrNull()?.let { emission ->
        ChoixModeEmission(
            emission = emission,
            actuel = null,
            choisir = { mode ->
                modesReponses.value = modesReponses.value + ("${emission.id}=${mode.code}")
            },
            annuler = { emissionsCochees.value = emissionsCochees.value - emission.id },
            libelleAnnuler = "Ne pas la suivre",
        )
    }
    // Back is intercepted only while a previous step exists.
    BackHandler(precedente() != null) { aller(precedente()) }
    val question = textes(etape, enrole)

    CadreQuestion(
        etape = etape,
        texte = question,
        surSuivant = {
            when (etape) {
                // The chosen stations are added before moving on.
                RADIOS -> {
                    validerRadios()
                    aller(suivante())
                }
                // This step does not advance here. The LaunchedEffect above advances once every
                // ticked programme has an answer or has been dropped.
                EMISSIONS -> { validationEmissions.value = true }
                // When the device is not enrolled, OUI is recorded and the walkthrough closes,
                // then opens the settings screen.
                ENROLEMENT -> if (enrole) aller(suivante()) else {
                    depot.noterReponseCompte(ReponseCompte.OUI)
                    finir(ouvrirDemarrer = true)
                }
                FIN -> finir()
                else -> aller(suivante())
            }
        },
        surPasser = {
            when (etape) {
                // Skipping throws away the selection without adding favourites.
                RADIOS -> choisies.value = ArrayList()
                // Both the ticked programmes and any partial mode answers are discarded.
                EMISSIONS -> { emissionsCochees.value = ArrayList(); modesReponses.value = ArrayList() }
                // « Plus tard » au compte quand l'appareil n'est pas inscrit.
                ENROLEMENT -> if (!enrole) depot.noterReponseCompte(ReponseCompte.PLUS_TARD)
                else -> {}
            }
            // Arrivé directement sur le compte, un refus ferme le tuto.
            if (etape == ENROLEMENT && !enrole && depot.depart == ENROLEMENT) finir()
            else aller(suivante())
        },
    ) {
        when (etape) {
            // Each branch maps one step to its question content, wired to the saved state above.
            RADIOS -> QuestionRadios(
                etat = catalogue,
                recherche = recherche.value,
                surRecherche = { recherche.value = it },
                choisies = choisies.value,
                basculer = { id ->
                    choisies.value = ArrayList(if (id in choisies.value) choisies.value - id else choisies.value + id)
                },
                actualiser = { modele.actualiser() },
            )
            // nomStation gives an empty string when the catalogue or the station is missing.
            EMISSIONS -> QuestionEmissions(
                etat = etatEmissions,
                nomStation = { catalogue.catalogue?.station(it)?.nom.orEmpty() },
                recherche = rechercheEmissions.value,
                surRecherche = { rechercheEmissions.value = it },
                choisies = emissionsCochees.value,
                basculer = { id ->
                    emissionsCochees.value = ArrayList(
                        if (id in emissionsCochees.value) {
                            emissionsCochees.value - id
                        } else {
                            emissionsCochees.value + id
                        }
                    )
                },
            )
            // The choice is saved straight away through changerAttente, without waiting for
            // "next".
            PUBS -> QuestionPubs(
                actuel = attente.modePub,
                choisir = { modele.changerAttente(attente.copy(modePub = it)) },
            )
            MYMUSIC -> QuestionMyMusic()
            ENROLEMENT -> QuestionEnrolement()
            // The end page shows how many stations were added.
            FIN -> PageFin(ajoutees.value)
        }
    }
}
