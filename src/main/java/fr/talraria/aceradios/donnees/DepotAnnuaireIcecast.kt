/*
 * Keeps a local copy of an Icecast station directory fetched from the site, stored gzip-compressed
 * on disk, plus a separate JSON file of records for followed stations, and exposes its state and
 * the adult, sort and country choices as StateFlows backed by SharedPreferences. charger first
 * reloads the index from the disk cache under the mutex, then calls actualiser unless the last
 * read is under a day old for the same base. actualiser asks for a description with an ETag and
 * downloads the full directory only when the cached version cannot be reused; it then writes the
 * file through a temporary copy and hands the stations to publier. publier builds a sorted
 * IndexAnnuaire and records followed stations that have no record yet, through the synchronized
 * retenirTout and ecrire, which also reset FluxEnClair and call auChangement.
 */
package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.AnnuaireIcecast
import fr.talraria.aceradios.coeur.IndexAnnuaire
import fr.talraria.aceradios.coeur.StationIcecast
import fr.talraria.aceradios.coeur.TriAnnuaire
import fr.talraria.aceradios.reseau.ClientSite
import fr.talraria.aceradios.reseau.FluxEnClair
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * L'abonnement « annuaire Icecast complet ».
 *
 * Une fois le service activé, l'annuaire est téléchargé depuis le site,
 * gardé compressé sur disque, puis actualisé au plus une fois par jour.
 * Les fiches des stations suivies sont mémorisées à part.
 */
class DepotAnnuaireIcecast(
  context: Context,
  private val site: ClientSite,
) {
  private val repertoire = context.filesDir
  private val fichier = File(repertoire, "annuaire-icecast.json.gz")

  /** Les fiches des stations retenues, à part. */
  private val fichierFiches = File(repertoire, "annuaire-icecast-fiches.json")
  /**
   * Holds actif, adulte, tri, pays, and for the cache version, etag, base, genere_le and lu_le,
   * the last read time in seconds.
   */
  private val preferences = context.getSharedPreferences("annuaire_icecast", Context.MODE_PRIVATE)
  private val verrou = Mutex()

  private val _etat = MutableStateFlow(
    EtatAnnuaire(
      actif = preferences.getBoolean("actif", false),
      genereLe = preferences.getString("genere_le", null),
    )
  )
  val etat: StateFlow<EtatAnnuaire> = _etat.asStateFlow()

  /** Le choix « adulte » de l'utilisateur, persisté. */
  private val _adulte = MutableStateFlow(preferences.getBoolean("adulte", false))
  val adulte: StateFlow<Boolean> = _adulte.asStateFlow()

  /**
   * valueOf throws on an unknown stored name, so any bad value falls back to NOM.
   */
  private val _tri = MutableStateFlow(
    runCatching { TriAnnuaire.valueOf(preferences.getString("tri", null) ?: "NOM") }
      .getOrDefault(TriAnnuaire.NOM),
  )
  /** L'index est réordonné en tâche de fond selon ce tri. */
  val tri: StateFlow<TriAnnuaire> = _tri.asStateFlow()

  private val _pays = MutableStateFlow(preferences.getString("pays", null))
  /** Le pays choisi, ou null. */
  val pays: StateFlow<String?> = _pays.asStateFlow()

  /**
   * Read synchronously at construction; an unreadable file gives an empty list rather than a
   * failure.
   */
  private val _fiches = MutableStateFlow(
    runCatching {
      if (fichierFiches.isFile) AnnuaireIcecast.lireFiches(fichierFiches.readText()) else emptyList()
    }.getOrDefault(emptyList()),
  )
  val fiches: StateFlow<List<StationIcecast>> = _fiches.asStateFlow()

  /** Les identifiants des stations suivies, fournis de l'extérieur. */
  @Volatile
  var suivies: () -> Set<String> = { emptySet() }

  init {
    // Must stay below the _fiches declaration, since initializers run in order and this reads its
    // value.
    FluxEnClair.definir(AnnuaireIcecast.fluxEnClair(_fiches.value))
  }

  /** Appelé après chaque écriture des fiches. */
  @Volatile
  var auChangement: (() -> Unit)? = null

  /**
   * Only tells whether the cache file exists, not whether the index is loaded.
   */
  val present: Boolean get() = fichier.isFile

  fun changerAdulte(v: Boolean) {
    preferences.edit().putBoolean("adulte", v).apply()
    _adulte.value = v
  }

  fun changerTri(t: TriAnnuaire) {
    preferences.edit().putString("tri", t.name).apply()
    _tri.value = t
  }

  fun changerPays(code: String?) {
    // A null code removes the key, so the next construction reads null again.
    preferences.edit().apply { if (code == null) remove("pays") else putString("pays", code) }
      .apply()
    _pays.value = code
  }

  fun activer() {
    preferences.edit().putBoolean("actif", true).apply()
    // Downloads nothing; the index appears only once charger runs.
    _etat.update { it.copy(actif = true, erreur = null) }
  }

  suspend fun desactiver() {
    verrou.withLock {
      // Dropping version, etag and lu_le forces a full download after reactivation; the stored
      // base stays, but avecCache turns false once the file is gone.
      preferences.edit()
        .putBoolean("actif", false)
        .remove("version").remove("etag").remove("lu_le").remove("genere_le")
        .apply()
      withContext(Dispatchers.IO) { fichier.delete() }
      _etat.value = EtatAnnuaire(actif = false)
    }
  }

  /**
   * Recharge l'index depuis le cache disque, puis va voir le site.
   *
   * Le site n'est joint qu'au plus une fois par jour, sauf si [forcer], et
   * l'ETag rend gratuit le passage où rien n'a changé.
   */
  suspend fun charger(forcer: Boolean = false) {
    // Checked outside the lock; actualiser checks again under it.
    if (!_etat.value.actif) return
    verrou.withLock {
      // The disk is read only while no index is held; a failed read leaves it null, so the check
      // below always goes on to actualiser.
      if (_etat.value.index == null && fichier.isFile) {
        val annuaire = withContext(Dispatchers.IO) {
          runCatching {
            GZIPInputStream(FileInputStream(fichier)).bufferedReader().use { AnnuaireIcecast.lire(it.readText()) }
          }.getOrNull()
        }
        if (annuaire != null) publier(annuaire.stations, annuaire.genereLe)
      }
    }

    val luLe = preferences.getLong("lu_le", 0L)
    val maintenant = System.currentTimeMillis() / 1000
    // Skips the site when the index is loaded, the base is unchanged and under a day has passed,
    // e.g. luLe 1000 and now 50000 gives 49000 < 86400.
    if (!forcer && _etat.value.index != null && maintenant - luLe < 86_400 &&
      preferences.getString("base", null) == site.base
    ) {
      return
    }
    actualiser()
  }

  private suspend fun publier(stations: List<StationIcecast>, genereLe: String?) {
    // The sort uses the order chosen at publish time.
    val annuaire = withContext(Dispatchers.Default) { IndexAnnuaire(stations).also { it.ordre(_tri.value) } }
    _etat.update { it.copy(index = annuaire, genereLe = genereLe) }

    // Les stations suivies de l'annuaire qui n'ont pas encore de fiche sont retenues.
    val nouvelles = suivies()
      .filter { id -> AnnuaireIcecast.estIdentifiant(id) && _fiches.value.none { f -> f.id == id } }
      .mapNotNull { annuaire.station(it) }
    // Keeps ids that pass estIdentifiant, have no record yet and exist in the new index.
    if (nouvelles.isNotEmpty()) retenirTout(nouvelles)
  }

  private suspend fun actualiser() {
    verrou.withLock {
      if (!_etat.value.actif) return@withLock
      _etat.update { it.copy(chargement = true, erreur = null) }
      val base = site.base
      // The ETag and version shortcuts apply only when a cache file from this same base exists;
      // otherwise a 304 would leave nothing to load.
      val avecCache = preferences.getString("base", null) == base && fichier.isFile
      val etag = preferences.getString("etag", null)?.takeIf { avecCache }

      val reponse = site.get(base + "/api/v1/annuaire-icecast.php", etag)
      val maintenant = System.currentTimeMillis() / 1000
      val erreur = when {
        // A 304 only moves lu_le forward; the index in memory stays as it was.
        reponse.code == HTTP_NON_MODIFIE -> {
          preferences.edit().putLong("lu_le", maintenant).apply()
          null
        }

        // Code 0 is treated as an unreachable site; no branch here touches the file or index.
        !reponse.ok -> when (reponse.code) {
          503 -> "Annuaire pas encore disponible sur le site."
          404 -> "Le site ne propose pas encore l'annuaire Icecast complet."
          0 -> "Site injoignable : annuaire gardé tel quel."
          else -> "Le site répond ${reponse.code}."
        }

        else -> {
          val description = AnnuaireIcecast.description(reponse.corps)
          when {
            description == null -> "Description de l'annuaire illisible."
            // Same version with a usable cache: the new ETag is stored and nothing is downloaded.
            description.version == preferences.getString("version", null) && avecCache -> {
              preferences.edit()
                .putLong("lu_le", maintenant)
                .putString("etag", reponse.etag)
                .apply()
              null
            }

            else -> {
              // The description's address is resolved against the same base.
              val reponseAnnuaire = site.get(base + description.adresse)
              val annuaire = reponseAnnuaire.takeIf { it.ok }?.let {
                withContext(Dispatchers.Default) { AnnuaireIcecast.lire(it.corps) }
              }
              when {
                // An empty station list counts as a failure, so the cache is never replaced by an
                // empty directory.
                annuaire == null || annuaire.stations.isEmpty() -> {
                  if (reponseAnnuaire.code == 0) "Site injoignable : annuaire non téléchargé."
                  else "Annuaire illisible (${reponseAnnuaire.code})."
                }

                else -> {
                  withContext(Dispatchers.IO) {
                    // Writes the raw body to a temporary file and renames it, so charger never
                    // reads a half-written cache.
                    val tmp = File(fichier.parentFile, "${fichier.name}.tmp")
                    GZIPOutputStream(FileOutputStream(tmp)).bufferedWriter().use { it.write(reponseAnnuaire.corps) }
                    tmp.renameTo(fichier)
                  }
                  // Stored after the file is in place, so base and version describe what is on
                  // disk.
                  preferences.edit()
                    .putString("version", description.version)
                    .putString("etag", reponse.etag)
                    .putString("base", base)
                    .putLong("lu_le", maintenant)
                    .putString("genere_le", annuaire.genereLe)
                    .apply()
                  // Runs while the lock is still held.
                  publier(annuaire.stations, annuaire.genereLe)
                  null
                }
              }
            }
          }
        }
      }
      // Runs after every branch, so chargement is cleared on errors too.
      _etat.update { it.copy(chargement = false, erreur = erreur) }
    }
  }

  /** Mémorise une station d'annuaire qui vient d'être suivie. */
  fun retenir(s: StationIcecast) {
    retenirTout(listOf(s))
  }

  /**
   * Mémorise les stations d'annuaire qui viennent d'être suivies.
   *
   * Synchronisé : la lecture-fusion-écriture n'a pas le droit d'être coupée
   * en deux.
   */
  @Synchronized
  private fun retenirTout(l: List<StationIcecast>) {
    // Record timestamps are in seconds, as for lu_le.
    val maintenant = System.currentTimeMillis() / 1000
    var courant = _fiches.value
    // Folds each station into the running list in order, then writes once.
    l.forEach { courant = AnnuaireIcecast.retenir(courant, it, maintenant) }
    ecrire(courant)
  }

  /** Retire les fiches des stations qui ne sont plus suivies. */
  @Synchronized
  fun elaguer(suivies: Set<String>) {
    // The parameter shadows the suivies property.
    val nouvelle = AnnuaireIcecast.elaguer(_fiches.value, suivies, System.currentTimeMillis() / 1000)
    // Writes only when the size changes.
    if (nouvelle.size != _fiches.value.size) ecrire(nouvelle)
  }

  private fun ecrire(n: List<StationIcecast>) {
    // A failed disk write is ignored; the in-memory list and FluxEnClair are still updated.
    runCatching {
      val tmp = File(fichierFiches.parentFile, "${fichierFiches.name}.tmp")
      tmp.writeText(AnnuaireIcecast.fichesVersJson(n))
      tmp.renameTo(fichierFiches)
    }
    _fiches.value = n
    FluxEnClair.definir(AnnuaireIcecast.fluxEnClair(n))
    // Exceptions from the callback are swallowed so they cannot break a write.
    runCatching { auChangement?.invoke() }
  }
}

/** Rien n'a changé depuis la dernière lecture. */
private const val HTTP_NON_MODIFIE = 304
