package fr.talraria.aceradios.maj

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.CanalVersion
import fr.talraria.aceradios.coeur.MiseAJour
import fr.talraria.aceradios.coeur.ProgrammeAndroid
import fr.talraria.aceradios.coeur.Proposition
import fr.talraria.aceradios.donnees.Appareil
import fr.talraria.aceradios.donnees.Reglages
import fr.talraria.aceradios.reseau.ClientSite
import fr.talraria.aceradios.reseau.Resultat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Mise à jour de l'appli pour les builds intégrées : vérification auprès du site,
 * téléchargement, contrôle du paquet et installation par l'installeur système.
 */
class MiseAJourApp(
    private val contexte: Context,
    private val reglages: Reglages,
    private val appareil: Appareil,
    private val site: ClientSite,
) {
    private val preferences = contexte.getSharedPreferences("mise-a-jour", Context.MODE_PRIVATE)
    private val dossier: File = File(contexte.filesDir, "maj")
    private val verrou = Mutex()

    /**
     * Must stay above _etat, whose initial value calls actif() and so reads _integree during
     * construction; declared below it, that read would find the field still null.
     */
    private val _integree = MutableStateFlow(lireIntegree())
    /** Réglage « Mises à jour intégrées ». */
    val integree: StateFlow<Boolean> = _integree.asStateFlow()

    /** État public, affichable dans l'écran des réglages. */
    private val _etat = MutableStateFlow(EtatMiseAJour(actif = actif()))
    val etat: StateFlow<EtatMiseAJour> = _etat.asStateFlow()

    private val _beta = MutableStateFlow(preferences.getBoolean(BETA, false))
    /** Option des builds intégrées : accepter les versions bêta (opt-in). */
    val beta: StateFlow<Boolean> = _beta.asStateFlow()

    /**
     * The suffix is stripped so a debug build compares as the same version as its release in
     * proposer() and plusRecente().
     */
    private val versionInstallee: String =
        "2026.12.01.3".removeSuffix("-debug")

    private var apkPret: File? = null

    /** Version en cours d'acquisition, et la tâche qui la conduit — à garder pour
     *  pouvoir la refuser sur place si le réglage bêta change pendant l'opération. */
    @Volatile
    private var programmeEnCours: ProgrammeAndroid? = null
    @Volatile
    private var tacheMiseAJour: Job? = null

    /**
     * Version locale du réglage. À défaut, il est fixé une fois pour toutes :
     * actif si une vérification a déjà eu lieu (clé « derniere »).
     */
    private fun lireIntegree(): Boolean {
        // Once written the key exists, so the implicit value is computed only on the first read.
        if (!preferences.contains(INTEGREE)) {
            val implicite = preferences.contains(DERNIERE)
            preferences.edit { putBoolean(INTEGREE, implicite) }
        }
        return preferences.getBoolean(INTEGREE, false)
    }

    /** Décocher annule l'opération en cours et remet l'état à zéro. */
    fun changerIntegree(v: Boolean) {
        preferences.edit { putBoolean(INTEGREE, v) }
        _integree.value = v
        if (!v) {
            // annuler() runs first, then the state is replaced whole, which also drops the
            // proposition.
            annuler()
            _etat.value = EtatMiseAJour(actif = false)
        }
    }

    fun changerBeta(v: Boolean) {
        preferences.edit { putBoolean(BETA, v) }
        _beta.value = v
        // Décocher abandonne une version bêta en cours d'acquisition.
        if (!v) abandonnerBeta()
        // La proposition affichée est recalculée depuis la dernière réponse du site.
        preferences.getString(REPONSE, null)?.let { corps ->
            if (_integree.value) {
                // force = true skips the ECARTEE filter, so a previously ignored version can
                // reappear after toggling.
                publier(MiseAJour.lire(corps, beta = v),
                    preferences.getString(MIN, null), null, force = true)
            }
        }
    }

    /** Refuse sur place la version bêta dont on ne veut plus : la tâche en cours
     *  est annulée et les fichiers téléchargés sont supprimés. */
    private fun abandonnerBeta() {
        val version = programmeEnCours
        if (version == null || !version.beta) return
        // Cancels only when the version in progress is a beta; a stable acquisition is left
        // running.
        tacheMiseAJour?.cancel(CancellationException("« Recevoir les versions bêta » décoché"))
        annuler()
        // Set after annuler(), which would otherwise keep only the Repos step; the message
        // survives.
        _etat.value = _etat.value.copy(
            message = "Version bêta abandonnée : « Recevoir les versions bêta » est décochée.",
        )
    }

    /** Les mises à jour suivent le réglage intégré. */
    private fun actif() = _integree.value

    /**
     * Vérifie s'il y a une version plus récente, quand la dernière vérification
     * le permet (sauf [force], déclenché par l'écran des réglages), et publie la
     * proposition dans [etat].
     */
    suspend fun verifier(force: Boolean) = verrou.withLock {
        if (!actif()) {
            val message = when {
                !_integree.value -> "Mise à jour intégrée désactivée."
                else -> "Mises à jour désactivées dans la version de mise au point."
            }.takeIf { force }
            _etat.value = EtatMiseAJour(message = message, actif = false)
            return@withLock
        }
        val maintenant = System.currentTimeMillis()
        // A missing DERNIERE reads as 0. Within the interval the cached response is republished
        // without a network call.
        if (!force && !MiseAJour.aVerifier(preferences.getLong(DERNIERE, 0), maintenant)) {
            preferences.getString(REPONSE, null)?.let { publier(
                MiseAJour.lire(it, beta = _beta.value),
                preferences.getString(MIN, null),
                null,
                force,
            ) }
            return@withLock
        }
        // copy() keeps the current proposition visible during the check.
        _etat.value = _etat.value.copy(etape = Etape.Verification, message = null, actif = true)

        val base = reglages.base.value
        var etag = preferences.getString(ETAG, null)
        // A stored ETag is dropped when the base changed, otherwise a 304 from the new site would
        // reuse the body cached from the old one.
        if (etag != null && preferences.getString(BASE, null) != base) etag = null
        val reponse = site.get("$base/api/v1/programmes.php", etag)
        var corps = when {
            // A 304 with no cached body yields null and is treated as a failure.
            reponse.code == 304 -> preferences.getString(REPONSE, null)
            reponse.ok -> {
                val nouveau = reponse.corps
                // Body, ETag and base are stored together so a later 304 always matches the stored
                // body.
                preferences.edit {
                    putString(REPONSE, nouveau)
                    putString(ETAG, reponse.etag)
                    putString(BASE, base)
                }
                // Canal de la version installée, d'après la nouvelle réponse du site.
                _canal.value = MiseAJour.canalDeLaVersion(nouveau, versionInstallee)
                nouveau
            }
            else -> null
        }
        if (corps == null) {
            _etat.value = _etat.value.copy(
                etape = Etape.Repos,
                message = if (reponse.code == 0) "Site injoignable : vérification reportée."
                else "Le site répond ${reponse.code}.",
            )
            return@withLock
        }
        // Exigence de version : servie par /moi quand l'appareil a un jeton pour ce
        // site ; sinon la dernière exigence mémorisée.
        var versionMin = preferences.getString(MIN, null)
        // /moi is asked only when the device has a token for this base; otherwise, or on error,
        // the stored requirement stays.
        if (appareil.jetonPour(base) != null) {
            (site.moi() as? Resultat.Ok)?.valeur?.versionMinAndroid?.let { exigee ->
                versionMin = exigee
                preferences.edit { putString(MIN, exigee) }
            }
        }
        // Written only after a usable body, because the failure path returns earlier; a failed
        // check is retried at the next call instead of waiting out the interval.
        preferences.edit { putLong(DERNIERE, maintenant) }

        val candidat = MiseAJour.lire(corps, beta = _beta.value)
        // Vérification manuelle : dire que la version installée est la dernière.
        val aJour = if (force &&
            (candidat == null || !MiseAJour.plusRecente(candidat.version, versionInstallee))
        ) "acé webRadio est à jour ($versionInstallee)." else null
        publier(candidat, versionMin, aJour, force)
    }

    /** Pose l'état visible depuis la réponse du service — commun aux réponses 2xx
     *  et 304. */
    private fun publier(candidat: ProgrammeAndroid?, versionMin: String?,
                        message: String?, force: Boolean) {
        val proposee = MiseAJour.proposer(candidat, versionInstallee, versionMin)
        // A forced check ignores the version the user set aside.
        val retenue = if (force) proposee
        else MiseAJour.sansVersionEcartee(proposee, preferences.getString(ECARTEE, null))
        _etat.value = EtatMiseAJour(retenue, Etape.Repos, message, actif = true)
    }

    /** Canal de la version installée, d'après la dernière réponse du site. */
    private val _canal =
        MutableStateFlow(MiseAJour.canalDeLaVersion(preferences.getString(REPONSE, null), versionInstallee))
    val canal: StateFlow<CanalVersion?> = _canal.asStateFlow()

    /** Nettoie les restes d'un téléchargement avorté (processus tué pendant). */
    init { dossier.listFiles()?.forEach { it.delete() } }

    /**
     * Télécharge la version proposée, la vérifie, et la confie à l'installeur système
     * (session [PackageInstaller]).
     */
    suspend fun mettreAJour(activite: Activity) {
        // Without a proposed version there is nothing to download.
        val candidat = _etat.value.proposition.programme ?: return
        // Retenue pour que abandonnerBeta() puisse annuler la tâche.
        val tache = coroutineContext[Job]
        programmeEnCours = candidat
        tacheMiseAJour = tache
        try {
            // Une seule acquisition à la fois : le verrou est partagé avec verifier().
            val fichier = verrou.withLock { telechargerEtVerifier(candidat) } ?: return
            apkPret = fichier
            installer(activite)
        } finally {
            // Compared by identity so that the finally of an older call does not clear the job of
            // a newer call that has since replaced it.
            if (tacheMiseAJour === tache) {
                tacheMiseAJour = null
                // Un APK prêt attend encore l'utilisateur : la version reste retenue.
                if (apkPret == null) programmeEnCours = null
            }
        }
    }

    /**
     * Télécharge le paquet servi par le site, le vérifie, et rend son fichier
     * (null en cas d'échec).
     */
    private suspend fun telechargerEtVerifier(candidat: ProgrammeAndroid): File? {
        dossier.mkdirs()
        // Clears the folder first, so only one package is ever on disk.
        dossier.listFiles()?.forEach { it.delete() }
        val fichier = File(dossier, candidat.fichier)

        _etat.value = _etat.value.copy(etape = Etape.Telechargement(0), message = null)
        var dernier = -1
        // Plafond de taille : 100 Mo.
        val recu = try {
            // Cap of 100 MiB, that is 104,857,600 bytes.
            site.telecharger(
                candidat.chemin, fichier, max = 100L * 1024 * 1024,
            ) { octets, _ ->
                val pourcent = (octets * 100 / candidat.taille.coerceAtLeast(1)).toInt().coerceIn(0, 100)
                // The state is only updated when the percentage changes, so at most 101 updates
                // per download.
                if (pourcent != dernier) {
                    dernier = pourcent
                    _etat.value = _etat.value.copy(etape = Etape.Telechargement(pourcent))
                }
            }
        } catch (e: CancellationException) {
            // The partial file is deleted and the cancellation rethrown so the coroutine still
            // ends cancelled.
            fichier.delete()
            throw e
        }
        // A false return from telecharger() is treated as an interrupted download.
        if (!recu) {
            return echec(fichier, "téléchargement interrompu")
        }

        // Lecture et hachage du paquet hors du fil principal.
        val raison = withContext(Dispatchers.IO) { verifierApk(candidat, fichier) }
        if (raison != null) return echec(fichier, raison)

        return fichier
    }

    private fun echec(fichier: File?, raison: String): File? {
        fichier?.delete()
        // Clearing apkPret prevents installer() from reusing a rejected file.
        apkPret = null
        _etat.value = _etat.value.copy(
            etape = Etape.Repos,
            message = "Mise à jour refusée : $raison.",
        )
        return null
    }

    /** Intégrité du téléchargement, identité du paquet et signataires : rend le
     *  motif de refus, ou null si le paquet est accepté. */
    @Suppress("QueryPermissionsNeeded")
    private fun verifierApk(candidat: ProgrammeAndroid, fichier: File): String? {
        val pm = contexte.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val archive = pm.getPackageArchiveInfo(fichier.absolutePath, flags)
        // The app's own package is always installed, so this lookup gives the signers to compare
        // against.
        val installee = pm.getPackageInfo(contexte.packageName, flags)
        val taille = fichier.length()
        val hash = fichier.inputStream().use { MiseAJour.sha256(it) }
        return MiseAJour.verifier(
            candidat,
            tailleFichier = taille,
            sha256Fichier = hash,
            paquetApk = archive?.packageName,
            paquetInstalle = contexte.packageName,
            versionCodeApk = archive?.let(::codeVersion),
            versionCodeInstalle = codeVersion(installee),
            signatairesApk = signataires(archive),
            signatairesInstalles = signataires(installee),
            // Empreinte du signataire attendu.
            empreinteExigee = "c129bb0fc676e572ef319e424dc1479b8329be639c1668e3589631b30785277a",
        )
    }

    /** Confie l'APK téléchargé à l'installeur système. */
    @Suppress("DEPRECATION")
    fun installer(activite: Activity) {
        val fichier = apkPret ?: return
        // The file may have been deleted by annuler() or fin() since it was verified.
        if (!fichier.isFile) return

        // Le refus éventuel de la version en cours est rejoué au moment de l'installation.
        programmeEnCours?.let { branche ->
            MiseAJour.refuserInstallation(
                branche, recevoirBeta = _beta.value,
                reponse = preferences.getString(REPONSE, null),
            )?.let { motif -> echec(fichier, motif); return }
        }
        // Without permission the APK stays in apkPret and reprendre() resumes once access is
        // granted.
        if (!contexte.packageManager.canRequestPackageInstalls()) {
            // Autorisation d'installer manquante : l'écran la demande.
            _etat.value = _etat.value.copy(etape = Etape.Autorisation, message = null)
            return
        }
        // La fin de l'installation est signalée par RecepteurInstallation.
        _etat.value = _etat.value.copy(etape = Etape.Installation, message = null)
        try {
            val installeur = contexte.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            )
            // Restricts the session to this app's own package.
            params.setAppPackageName(contexte.packageName)
            params.setSize(fichier.length())
            val session = installeur.createSession(params)
            installeur.openSession(session).use { s ->
                s.openWrite("radios-ace.apk", 0, fichier.length()).use { sortie ->
                    fichier.inputStream().use { it.copyTo(sortie) }
                    // Forces the written bytes to storage before commit() hands the session over.
                    s.fsync(sortie)
                }
                val sortie = Intent(
                    contexte, RecepteurInstallation::class.java,
                ).setPackage(contexte.packageName)
                // From API 31 the PendingIntent must be mutable so the installer can add its
                // status extras to the intent.
                val drapeaux = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31)
                        PendingIntent.FLAG_MUTABLE else 0)
                s.commit(
                    PendingIntent.getBroadcast(
                        contexte, session, sortie, drapeaux,
                    ).intentSender,
                )
            }
        } catch (e: Exception) {
            // Any failure while creating or writing the session deletes the APK and reports the
            // exception type.
            echec(fichier, "installation impossible (${e.javaClass.simpleName})")
        }
    }

    /** Ouvre le réglage « Installer des applis inconnues » pour cette appli. */
    fun ouvrirAutorisation(activite: Activity) {
        activite.startActivity(Intent(
            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${contexte.packageName}"),
        ))
    }

    /** Retour du réglage : si l'autorisation est acquise, on installe aussitôt
     *  l'APK vérifié qui attend sur le disque. */
    fun reprendre(activite: Activity) {
        // Resumes only while waiting for the permission, and only if it has been granted.
        if (_etat.value.etape == Etape.Autorisation &&
            contexte.packageManager.canRequestPackageInstalls()
        ) installer(activite)
    }

    /** L'utilisateur écarte cette version : elle n'est plus proposée par les
     *  vérifications non forcées. */
    fun ignorer() {
        _etat.value.proposition.programme?.let { version ->
            preferences.edit { putString(ECARTEE, version.version) }
        }
        _etat.value = _etat.value.copy(
            proposition = Proposition(null, _etat.value.proposition.obligatoire),
            message = null,
        )
    }

    /** Arrête une acquisition en cours : supprime les fichiers téléchargés et
     *  revient à l'état de repos. */
    fun annuler() {
        // The proposition is kept, so the user can start the update again.
        dossier.listFiles()?.forEach { it.delete() }
        apkPret = null
        _etat.value = _etat.value.copy(etape = Etape.Repos)
    }

    /** Fin d'installation, posée par le récepteur quand il connaît le résultat. */
    internal fun fin(message: String?) {
        dossier.listFiles()?.forEach { it.delete() }
        apkPret = null
        _etat.value = _etat.value.copy(etape = Etape.Repos, message = message)
    }

    /** L'installation attend la confirmation de l'utilisateur. */
    internal fun attenteConfirmation() {
        _etat.value = _etat.value.copy(etape = Etape.Installation)
    }

    companion object {
        private const val DERNIERE = "derniere"
        /** Réglage « Mises à jour intégrées » : absent → migration. */
        private const val INTEGREE = "integree"
        private const val ECARTEE = "ecartee"
        /** Option des builds intégrées : accepter les versions bêta (opt-in). */
        private const val BETA = "recevoir_beta"
        private const val REPONSE = "reponse"
        private const val ETAG = "etag"
        private const val BASE = "base"
        /** Exigence de version servie par le site, mémorisée. */
        private const val MIN = "min"

        /** versionCode d'un paquet, 0 si absent. */
        fun codeVersion(i: PackageInfo?): Long = when {
            // A missing package counts as versionCode 0.
            i == null -> 0L
            Build.VERSION.SDK_INT >= 28 -> i.longVersionCode
            else -> @Suppress("DEPRECATION") i.versionCode.toLong()
        }

        /** Signataires d'un paquet, comme empreintes — l'archive comme l'installée. */
        fun signataires(info: PackageInfo?): Set<String> {
            if (info == null) return emptySet()
            val certificats = if (Build.VERSION.SDK_INT >= 28) {
                val signes = info.signingInfo ?: return emptySet()
                // With several signers all current signers count; with one, only the last entry of
                // the history, so a rotated key is compared by its current certificate.
                val bruts = if (signes.hasMultipleSigners()) signes.apkContentsSigners
                else signes.signingCertificateHistory?.takeLast(1)?.toTypedArray()
                bruts ?: emptyArray()
            } else {
                @Suppress("DEPRECATION") info.signatures ?: emptyArray()
            }
            // A set: signer order does not matter and duplicates collapse.
            return certificats.map { MiseAJour.empreinte(it.toByteArray()) }.toSet()
        }
    }
}
