package fr.talraria.aceradios.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.ApercuLiaison
import fr.talraria.aceradios.coeur.ApiSite
import fr.talraria.aceradios.coeur.Bibliotheque
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.CodesTitres
import fr.talraria.aceradios.coeur.Coeur
import fr.talraria.aceradios.coeur.ConfirmationLiaison
import fr.talraria.aceradios.coeur.Deliaison
import fr.talraria.aceradios.coeur.DemarcheLiaison
import fr.talraria.aceradios.coeur.Diffusion
import fr.talraria.aceradios.coeur.Disparition
import fr.talraria.aceradios.coeur.FavorisFiges
import fr.talraria.aceradios.coeur.Filtrage
import fr.talraria.aceradios.coeur.Filtres
import fr.talraria.aceradios.coeur.HistoriqueOfficiel
import fr.talraria.aceradios.coeur.IssueApercu
import fr.talraria.aceradios.coeur.IssueEnrolement
import fr.talraria.aceradios.coeur.PlanTitres
import fr.talraria.aceradios.coeur.Recherche
import fr.talraria.aceradios.coeur.RechercheElargie
import fr.talraria.aceradios.coeur.ReglagesAttente
import fr.talraria.aceradios.coeur.ResultatPartage
import fr.talraria.aceradios.coeur.Sobriete
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.TitreAime
import fr.talraria.aceradios.coeur.emissions.LienInstant
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.RemonteeWorker
import fr.talraria.aceradios.reseau.Resultat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import fr.talraria.aceradios.donnees.GraineSession

/**
 * Couche de présentation : expose à l'interface l'état du catalogue, des préférences et de la
 * fiche ouverte. Le filtrage et le tri vivent dans `fr.talraria.aceradios.coeur` ; ce ViewModel
 * orchestre les coroutines et relaie les messages de l'interface.
 */
class RadiosViewModel(application: Application) : AndroidViewModel(application) {

  internal val app: RadiosApp = application.radios

  val catalogue = app.catalogue.etat
  val favoris = app.reglages.favoris
  /** Appareil lié au site (null tant qu'il n'est pas lié). */
  val appareil = app.appareil.infos
  /** Abonnement de l'appareil (null tant qu'il n'est pas lié). */
  val abonnement = app.site.abonnement
  /** État affiché de la dernière synchro. */
  val synchroAffichee = app.synchro.affiche
  /** Adresse du site, affichée dans les réglages pour la modifier si besoin. */
  val base = app.reglages.base
  private val graineOrdre = GraineSession.graine

  private val _filtres = MutableStateFlow(app.reglages.filtres)
  val filtres = _filtres.asStateFlow()

  /** Dernier résultat de recherche approfondie, avec la requête qui l'a produit. */
  internal val diffusions = MutableStateFlow<Pair<String, Map<String, Diffusion>>>("" to emptyMap())

  /** Ordre d'affichage des favoris, figé le temps de l'écran (cf. [FavorisFiges]). */
  private val figes = FavorisFiges(app.reglages.favoris.value)
  private val versionOrdre = MutableStateFlow(0)

  /**
   * Vue prête à afficher : stations visibles, groupes, nombre de muettes masquées, favoris
   * retirés et, pour une recherche sans résultat, l'élargissement possible. Calculée hors du fil
   * principal.
   */
  val vue = combine(
    app.catalogue.etat, _filtres, combine(favoris, versionOrdre) { fav, _ -> fav }, app.reglages.recentes, diffusions,
  ) { etat, f, fav, recentes, diffs ->
    val favs = figes.fige
    val absentesFavoris = figes.retirees(fav, f.groupe)
    // Without a catalogue the view is empty.
    val catalogue = etat.catalogue ?: return@combine VueGrille()
    // Only the favourites and recents groups show stations that vanished from the catalogue.
    val source = if (f.groupe == "favoris" || f.groupe == "recentes") {
      Disparition.avecAbsentes(catalogue, app.reglages.nomsAbsentes(catalogue))
    } else {
      catalogue
    }
    val groupes = Filtrage.groupes(source, f, fav, recentes)
    val masquees = Filtrage.nombreMuettesMasquees(source, f, favs, recentes)
    if (Recherche.mots(f.recherche).isNotEmpty() && Filtrage.afficher(f)) {
      // Les diffusions ne servent que si elles ont été obtenues pour ce texte exact : un résultat
      // obsolète n'est jamais appliqué à une autre recherche.
      val resultats = Filtrage.trouver(
        source,
        f,
        favs,
        recentes,
        diffs.second.takeIf { diffs.first == f.recherche }.orEmpty(),
      )
      VueGrille(
        stations = resultats.map { it.station },
        strates = resultats,
        groupes = groupes,
        muettesMasquees = masquees,
        absentesFavoris = absentesFavoris,
        elargissement = elargissement(source, f, favs, recentes, resultats.isEmpty()),
      )
    } else {
      VueGrille(
        stations = Filtrage.appliquer(source, f, favs, recentes, graine = graineOrdre),
        strates = null,
        groupes = groupes,
        muettesMasquees = masquees,
        absentesFavoris = absentesFavoris,
      )
    }
  }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), VueGrille())

  /** Station dont la fiche est ouverte, ou null. */
  private val _fiche = MutableStateFlow<String?>(null)
  val fiche = _fiche.asStateFlow()
  private var tacheFiche: Job? = null

  /** Titres de la fiche ouverte, ou null sans fiche. */
  private val _titresFiche = MutableStateFlow<TitresFiche?>(null)
  val titresFiche = _titresFiche.asStateFlow()

  /** Messages ponctuels à afficher une fois. */
  private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
  val messages: SharedFlow<String> = _messages

  /** Requête reçue d'une commande vocale, en attente d'être reprise par l'écran. */
  val rechercheVocale = MutableStateFlow<String?>(null)

  /** Lien d'instant reçu, en attente de traitement. */
  val instantRecu = MutableStateFlow<LienInstant?>(null)

  /** Code de liaison reçu de l'extérieur : il ne fait que pré-remplir la saisie. */
  val codeRecu = MutableStateFlow<String?>(null)

  /** Morceaux aimés. */
  val aimes = app.aimes.liste

  /** Station à mettre en évidence, ou null. */
  val enEvidence = MutableStateFlow<String?>(null)

  /** Morceau reçu d'une autre application, en attente d'être aimé ou associé à une station. */
  val titrePartage = MutableStateFlow<ResultatPartage?>(null)

  /** Lien de morceau reçu, pas encore associé à un titre aimé. */
  val lienPartage = MutableStateFlow<String?>(null)

  /** Réglages et sons d'attente. */
  val reglagesAttente = app.reglages.attente
  val sons = app.sons.sons

  /** État de l'identification audio (AudD). */
  val audd = app.audd.etat
  /** Dernière écoute enregistrée. */
  val derniere = app.reglages.derniere
  val miseAJour = app.miseAJour
  /** Version du journal local des titres. */
  val versionHistorique = app.historique.version

  /** Liaison en attente de confirmation, avec l'aperçu du compte trouvé pour le code saisi. */
  val liaisonAConfirmer = MutableStateFlow<LiaisonAConfirmer?>(null)

  init {
    // collectLatest abandonne la recherche en cours dès que les filtres changent : un résultat
    // ancien ne remplace jamais un plus récent.
    viewModelScope.launch { _filtres.collectLatest { f ->
      if (Recherche.mots(f.recherche).isEmpty() || !Filtrage.afficher(f)) return@collectLatest
      // The raw query is kept as the key, because the view compares it with `f.recherche` and not
      // with the normalized text.
      val identite = f.recherche
      val resultats = withContext(Dispatchers.Default) {
        val texte = Recherche.normaliser(f.recherche)
        val mots = Recherche.mots(f.recherche)
        app.rechercheTitres.chercher(f.recherche)
      }
      diffusions.value = identite to resultats
    } }

    // The cache loads before the network refresh, so the catalogue shows even offline.
    viewModelScope.launch {
      app.catalogue.chargerCache()
      app.catalogue.actualiser()
      // Un suivi signalé par le site est rétabli localement.
      if (app.appareil.infos.value != null) {
        val moi = app.site.moi()
        if (moi is Resultat.Ok && moi.valeur?.abonnement?.suivi == true) app.synchro.suiviRetabli()
      }
      app.audd.actualiserCompte()
      app.miseAJour.verifier(false)
    }
    // Planifie la remontée des écoutes pour un appareil lié.
    if (app.appareil.infos.value != null) RemonteeWorker.planifier(application)
  }

  /** Reclasse les favoris figés si la liste a changé, ce qui recalcule la vue. */
  fun rafraichirOrdre() {
    // The version is only bumped when `rafraichir` reports a change, so unchanged lists cause no
    // extra work.
    if (figes.rafraichir(app.reglages.favoris.value)) versionOrdre.value += 1
  }

  /**
   * Élargissement proposé quand la recherche ne trouve rien : les restrictions à lever et le
   * nombre de stations trouvées ailleurs. Null sinon.
   */
  private fun elargissement(
    c: Catalogue,
    f: Filtres,
    fav: Set<String>,
    rec: List<String>,
    vide: Boolean,
  ): Elargissement? {
    if (!vide) return null
    val ailleurs = RechercheElargie.nombreAilleurs(c, f, fav, rec)
    if (ailleurs <= 0) return null
    return Elargissement(RechercheElargie.restrictions(c, f).libelle(), ailleurs)
  }

  /** Station à lancer pour une requête (au hasard si elle est vide), ou null faute de catalogue. */
  fun stationPour(requete: String): Station? {
    val c = app.catalogue.etat.value.catalogue ?: return null
    if (requete.isBlank()) return Bibliotheque.auHasard(c, app.reglages.favoris.value)
    // Seule une station disponible est retenue.
    return Bibliotheque.chercher(c, requete, max = 20, favoris = app.reglages.favoris.value)
      .firstOrNull { it.disponible }
  }

  /** Recharge le catalogue depuis le réseau. */
  fun actualiser() = viewModelScope.launch {
    app.catalogue.actualiser()
    rafraichirOrdre()
  }

  fun changerFiltres(f: Filtres) {
    // Un changement de filtres reclasse les favoris figés.
    if (f != _filtres.value) figes.rafraichir(app.reglages.favoris.value)
    _filtres.value = f
    app.reglages.filtres = f
  }

  fun basculerFavori(id: String) {
    app.reglages.basculerFavori(id)
  }

  /** Aime le morceau du direct, ou l'oublie s'il l'était déjà. */
  fun basculerAime(artiste: String, titre: String, station: Station, jaquette: String?) {
    // The timestamp is in seconds.
    val suivi = app.aimes.basculer(TitreAime(artiste, titre, station.id, station.nom, System.currentTimeMillis() / 1000, jaquette))
    _messages.tryEmit(if (suivi) "Ajouté à « Mes titres aimés »." else "Retiré de « Mes titres aimés ».")
  }

  fun retirerAime(cle: String) {
    app.aimes.retirer(cle)
  }

  /** Relie un morceau aimé à un lien YouTube Music, ou retire ce lien (la recherche sera utilisée). */
  fun lierYouTube(cle: String, videoId: String?) {
    app.aimes.lier(cle, videoId)
    _messages.tryEmit(if (videoId != null) "Lien du morceau enregistré." else "Lien retiré : la recherche sera utilisée.")
  }

  /**
   * Ajoute le morceau partagé aux aimés (dédoublonné sur l'artiste et le titre) et le relie, quand
   * il vient d'un lien, à la vidéo qu'il contient.
   */
  fun aimerPartage(t: Titre, source: String, video: String? = null) {
    // Checked before acting because `basculer` toggles, so calling it on a song already liked
    // would remove it.
    val present = app.aimes.liste.value.any { Coeur.meme(it, t.artiste, t.titre) }
    if (!present) app.aimes.basculer(
      TitreAime(t.artiste, t.titre, "partage", source, System.currentTimeMillis() / 1000),
    )
    // The list is searched again after the insert to get the key of the entry that is now present.
    if (video != null) app.aimes.liste.value
      .firstOrNull { Coeur.meme(it, t.artiste, t.titre) }
      ?.let { app.aimes.lier(it.cle, video) }
    titrePartage.value = null
    _messages.tryEmit(if (present) "Déjà dans « Mes titres aimés »." else "Ajouté à « Mes titres aimés ».")
  }

  /** Associe le morceau partagé à la station choisie, comme un titre entendu en direct. */
  fun associerPartage(stationId: String, t: Titre) {
    EtatLecture.titreExterne.tryEmit(stationId to t)
    titrePartage.value = null
    _messages.tryEmit("Titre ajouté à l'historique de la station en cours.")
  }

  /**
   * Relie un lien au morceau aimé [cible] ou, à défaut, au titre en cours, aimé au passage s'il
   * ne l'était pas.
   */
  fun associerLien(videoId: String, cible: TitreAime?) {
    // With nothing playing, no catalogue or an unknown station, nothing is linked and
    // `lienPartage` stays pending.
    val morceau = cible ?: run {
      val courant = EtatLecture.titre.value ?: return
      val c = app.catalogue.etat.value.catalogue ?: return
      val s = c.station(courant.stationId) ?: return
      val aime = TitreAime(courant.titre.artiste, courant.titre.titre, s.id, s.nom, System.currentTimeMillis() / 1000)
      // Same toggle guard: a song already liked is reused, not removed.
      if (app.aimes.liste.value.none { it.cle == aime.cle }) app.aimes.basculer(aime)
      aime
    }
    app.aimes.lier(morceau.cle, videoId)
    lienPartage.value = null
    _messages.tryEmit("Lien du morceau associé à « ${morceau.titre} ».")
  }

  fun changerAttente(r: ReglagesAttente) {
    app.reglages.changerAttente(r)
  }
  fun actualiserSons() = viewModelScope.launch { app.sons.actualiser() }
  /** Enregistre la clé AudD, ou l'efface si le champ est vide. */
  fun changerCleAudd(cle: String) {
    app.audd.changerCle(cle)
    _messages.tryEmit(if (cle.isBlank()) "Clé AudD effacée : identification audio désactivée." else "Clé AudD enregistrée (chiffrée).")
  }
  fun changerPlafondAudd(n: Int) {
    app.audd.changerPlafond(n)
  }

  fun rechercherMiseAJour() = viewModelScope.launch { app.miseAJour.verifier(true) }

  fun historiqueLocal(id: String) = app.historique.station(id)
  internal fun planTitres(s: Station) = PlanTitres.pour(s, app.catalogue.idsRadioFrance)

  /** Ouvre la fiche d'une station et suit ses titres tant qu'elle reste ouverte. */
  fun ouvrirFiche(id: String) {
    _fiche.value = id
    // Cancelling the previous task also cancels its `suivreOfficiel` child, so only one station is
    // ever followed.
    tacheFiche?.cancel()
    // Les stations de l'annuaire Icecast ne sont pas interrogées sur le site.
    if (app.catalogue.catalogue?.station(id)?.groupe == "icecast-complet") {
      _titresFiche.value = TitresFiche(
        id, null, false,
        "Station de l'annuaire Icecast : titres lus sur le flux pendant l'écoute.",
      )
      return
    }
    _titresFiche.value = TitresFiche(id)
    // Le suivi officiel et la relève du site s'annulent avec la tâche de la fiche.
    tacheFiche = viewModelScope.launch {
    // Started as a child so it stops together with `tacheFiche`.
    launch { suivreOfficiel(id) }
    // `attente` is in seconds and `premier` is true, so the first read happens at once without
    // waiting.
    var attente = 0L
    var maj = 0L
    var premier = true
    while (isActive) {
      if (!premier) {
        // Attend le prochain passage ou un nouveau titre sur cette station, puis la reprise de
        // l'activité (premier plan ou lecture en cours).
        val rappel = attente * 1000
        // `drop(1)` skips the title already held by the StateFlow, so only a new title on this
        // station ends the wait early. `rappel` is in milliseconds: an `attente` of 120 s waits up
        // to 120000 ms.
        val suivied = withTimeoutOrNull(rappel) {
          EtatLecture.titre.drop(1).filterNotNull().first { it.stationId == id }
        }
        // After a new title, the site read waits 15 s more.
        if (suivied != null) delay(15000)
        // Polls every 5 s and only resumes when the app is in the foreground or audio is playing,
        // so a hidden, silent screen never queries the site.
        while (!app.auPremierPlan && !EtatLecture.joue.value) delay(5000)
        // Au moins 15 s entre deux lectures du site.
        val ecoule = System.currentTimeMillis() - maj
        // Keeps at least 15 s between two site reads, for example a read 4000 ms after the last
        // one waits 11000 ms first.
        if (ecoule < 15000) delay(15000 - ecoule)
      }
      premier = false
      // Set before the request, so the 15 s gap and `prochaineLecture` count from when the read
      // started.
      maj = System.currentTimeMillis()
      val res = app.site.titres(id)

      // Traduit les codes de titres propres à la station ; en cas d'échec, la réponse brute est gardée.
      val traites = if (res is Resultat.Ok) Resultat.Ok(runCatching {
        val station = app.catalogue.catalogue?.station(id)
        app.codes.traduire(station?.let(CodesTitres::famille), res.valeur)
      }.getOrElse { res.valeur }) else res
      // Délai avant la prochaine lecture, allongé en mode économe ou en arrière-plan.
      val facteur = Sobriete.facteur(app.sobriete.econome.value, !app.auPremierPlan)
      // Falls back to `facteur * 60` seconds when the read failed or gave no next time, for
      // example a factor of 3 gives 180 s.
      attente = (if (traites is Resultat.Ok) traites.valeur else null)
        ?.prochaineLecture(maj / 1000, facteur) ?: facteur * 60L

      when (traites) {
        is Resultat.Ok -> {
          _titresFiche.value = TitresFiche(id, traites.valeur, false)
          // Mémorise les infos MusicBrainz reçues avec les titres.
          (listOfNotNull(traites.valeur.enCours) + traites.valeur.historique).forEach { m ->
            m.musicbrainz?.let { app.morceaux.depuisSite(m.artiste, m.titre, it) }
          }

          // Entries flagged `nonCommunique` are never written to the local history. The write is a
          // child of `tacheFiche`, so closing the sheet cancels it too.
          val lues = traites.valeur.historique.filter { !it.nonCommunique }
          launch(Dispatchers.IO) { app.historique.depuisSite(id, lues) }
        }
        is Resultat.Echec -> {
          // On failure the titles already shown are kept. Only the loading flag and the error
          // change, and a 404 gets its own message.
          val courant = _titresFiche.value ?: TitresFiche(id)
          _titresFiche.value = courant.copy(
            chargement = false,
            erreur = if (traites.code == 404) "Historique pas encore disponible sur le site." else traites.message,
          )
        }
      }
    }
    }
  }

  /** Force une lecture de l'historique officiel de la station. */
  fun actualiserOfficiel(id: String) = viewModelScope.launch {
    val station = app.catalogue.catalogue?.station(id) ?: return@launch
    // Un échec est ignoré.
    runCatching { app.officiel.lire(station, true) }
  }

  /**
   * Relit l'historique officiel tant que la fiche est ouverte, au rythme de la source et
   * seulement au premier plan ; s'arrête après la première lecture si la source n'est pas lue
   * par l'appareil.
   */
  internal suspend fun suivreOfficiel(id: String) {
    val station = app.catalogue.catalogue?.station(id) ?: return
    val source = app.officiel.source(station) ?: return
    while (true) {
      // A failed read gives null, and the wait is then computed without a last-read time.
      val maj = runCatching { app.officiel.lire(station) }.getOrNull()
      // Sources not read by the device are read once, then following stops.
      if (!source.parAppareil) return
      // The result is in seconds and is turned into milliseconds for `delay`.
      val attente = HistoriqueOfficiel.attenteAvantLecture(maj?.luLe, System.currentTimeMillis() / 1000, source.intervalleS) * 1000
      delay(attente)
      // While in the background, checks again every 5 s before the next read.
      while (!app.auPremierPlan) delay(5000)
    }
  }

  fun fermerFiche() {
    tacheFiche?.cancel()
    _fiche.value = null
    _titresFiche.value = null
  }

  /**
   * Code de liaison reçu : refusé si la liaison n'est pas possible maintenant, sinon proposé à la
   * saisie.
   */
  fun recevoirCode(code: String?) {
    // Whether linking is allowed depends only on whether a device is already linked.
    when (val demarche = ConfirmationLiaison.demarche(appareil.value != null)) {
      is DemarcheLiaison.Refus -> _messages.tryEmit(demarche.message)
      else -> codeRecu.value = code
    }
  }

  /**
   * Relie l'appareil à un compte par code : l'aperçu du compte est d'abord demandé et doit être
   * confirmé ; un code sans aperçu est tenté directement.
   */
  fun enroler(saisie: String, nomSaisi: String) {
    val code = ApiSite.normaliserCode(saisie) ?: run {
      _messages.tryEmit("Code invalide : 10 lettres et chiffres (tirets facultatifs).")
      return
    }
    val nom = ApiSite.normaliserNom(nomSaisi) ?: run {
      _messages.tryEmit("Donnez un nom à l'appareil (60 caractères au plus).")
      return
    }
    // Input is validated before the device check, so a bad code or name is reported first.
    when (val demarche = ConfirmationLiaison.demarche(appareil.value != null)) {
      is DemarcheLiaison.Refus -> {
        _messages.tryEmit(demarche.message)
        return
      }
      else -> Unit
    }
    viewModelScope.launch {
      when (val apercu = app.site.apercuLiaison(code)) {
        is IssueApercu.Apercu -> liaisonAConfirmer.value = LiaisonAConfirmer(code, nom, apercu.apercu)
        // An unknown code skips the preview and is tried directly.
        IssueApercu.CodeInconnu -> enrolerParCode(code, nom)
        is IssueApercu.Echec -> _messages.tryEmit(apercu.message)
      }
    }
  }

  /** Confirme la liaison de [liaisonAConfirmer] au compte désigné par le site. */
  fun confirmerLiaison() {
    val a = liaisonAConfirmer.value ?: return
    // Cleared before the launch, so a second confirmation finds nothing and does not enrol twice.
    liaisonAConfirmer.value = null
    viewModelScope.launch { enrolerParCode(a.code, a.nom) }
  }

  fun annulerLiaison() {
    liaisonAConfirmer.value = null
  }

  private suspend fun enrolerParCode(code: String, nom: String) {
    when (val r = app.site.enroler(code, nom)) {
      is Resultat.Ok -> {
        codeRecu.value = null
        _messages.tryEmit("Appareil enrôlé (n° ${r.valeur.appareil}).")
        // Rafraîchit l'appareil puis le compte AudD.
        app.site.moi()
        app.audd.actualiserCompte(true)
      }
      is Resultat.Echec -> _messages.tryEmit("Enrôlement refusé : ${r.message}")
    }
  }

  /**
   * Relie l'appareil à un compte existant par pseudo et mot de passe ; [fini] est appelé dès la
   * réponse du site, même en cas d'erreur.
   */
  fun enrolerCompte(
    pseudo: String,
    motDePasse: String,
    nomSaisi: String,
    fini: () -> Unit,
  ) {
    val nom = ApiSite.normaliserNom(nomSaisi) ?: run {
      _messages.tryEmit("Donnez un nom à l'appareil (60 caractères au plus).")
      return
    }
    viewModelScope.launch {
      // `fini` runs even if the call throws or the coroutine is cancelled. The exception still
      // propagates, and no message is shown then.
      val resultat = try {
        app.site.enrolerCompte(pseudo, motDePasse, nom)
      } finally {
        fini()
      }
      when (resultat) {
        is IssueEnrolement.Reussi -> {
          codeRecu.value = null
          _messages.tryEmit(resultat.message)
          app.site.moi()
          app.audd.actualiserCompte(true)
        }
        else -> _messages.tryEmit("Enrôlement refusé : ${resultat.message}")
      }
    }
  }

  /** Vérifie l'appareil auprès du site et rétablit le suivi si le site l'indique. */
  fun verifierAppareil() = viewModelScope.launch {
    when (val r = app.site.moi()) {
      is Resultat.Ok -> {
        if (r.valeur.abonnement?.suivi == true) app.synchro.suiviRetabli()
        _messages.tryEmit("Appareil reconnu : ${r.valeur.nom ?: "sans nom"}.")
      }
      is Resultat.Echec -> _messages.tryEmit(r.message)
    }
  }

  /**
   * Délie l'appareil du site si possible, puis oublie localement l'appareil, les clés de compte
   * et les remontées, même en cas d'échec.
   */
  fun deconnecterAppareil() = viewModelScope.launch {
    // Any exception gives 0, and local forgetting goes ahead whatever the site answered.
    val source = try { app.site.delier() } catch (_: Exception) { 0 }
    app.appareil.oublier()
    app.clesCompte.oublier()
    app.remontees.vider()
    app.audd.actualiserCompte()
    _messages.tryEmit(Deliaison.message(source))
  }

  /** Signale une station muette au site. */
  fun signalerMuette(id: String) = viewModelScope.launch {
    when (val r = app.site.signaler(id, "muette")) {
      is Resultat.Ok -> _messages.tryEmit("Signalement envoyé : la station sera contrôlée au prochain passage.")
      is Resultat.Echec -> _messages.tryEmit("Signalement refusé : ${r.message}")
    }
  }

  /** Réglage « Adresse du site » : l'adresse est validée avant d'être acceptée. */
  fun changerBase(saisie: String) {
    // `changerBase` does the validation. The catalogue is then reloaded from the new address.
    if (app.reglages.changerBase(saisie)) {
      _messages.tryEmit("Adresse enregistrée.")
      actualiser()
    } else {
      _messages.tryEmit("Adresse refusée : https:// obligatoire.")
    }
  }

  /** Affiche un message ponctuel. */
  fun message(m: String) {
    _messages.tryEmit(m)
  }

  /** Liaison à confirmer : code, nom de l'appareil et aperçu du compte trouvé. */
  data class LiaisonAConfirmer(
    val code: String,
    val nom: String,
    val apercu: ApercuLiaison,
  )

}
