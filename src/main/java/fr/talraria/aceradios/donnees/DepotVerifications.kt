package fr.talraria.aceradios.donnees

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.EtatVerifications
import fr.talraria.aceradios.coeur.Resultat
import fr.talraria.aceradios.coeur.Verification
import fr.talraria.aceradios.coeur.VerificationGuidee
import fr.talraria.aceradios.coeur.Verifications
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Garde le guide de vérification entre deux exécutions, et produit le rapport à envoyer. */
class DepotVerifications(private val contexte: Context) {

    private val p: SharedPreferences =
        contexte.getSharedPreferences("verifications", Context.MODE_PRIVATE)

    /** Version de l'application qui tourne, sans le suffixe « -debug ». */
    val actuelle: String = "2026.12.01.3".removeSuffix("-debug")

    /** La liste des points, lue dans les assets (verifications.json). */
    val liste: List<Verification> by lazy {
        Verifications.lire(
            runCatching {
                contexte.assets.open("verifications.json")
                    .bufferedReader().use { it.readText() }
            }.getOrNull()
        )
    }

    /** Les points que « quoi de neuf » demande de vérifier. */
    val demandees: List<String> by lazy {
        getRadios(contexte).quoiDeNeuf.aVerifier()
    }

    private val _etat = MutableStateFlow(EtatVerifications(actuelle))
    val etat: StateFlow<EtatVerifications> = _etat.asStateFlow()

    init {
        // L'état enregistré, sinon les cases cochées de la même version, sinon un état vierge.
        val enregistre = p.getString(ETAT, null)
        // A saved state wins. Otherwise, old checkboxes are reused only when they were stored for
        // the same version. Checks from another version are dropped.
        _etat.value = if (enregistre != null) {
            VerificationGuidee.decoder(enregistre, actuelle)
        } else if (p.getString(VERSION, null) == actuelle) {
            val cochees = p.getStringSet(COCHEES, null) ?: emptySet()
            // Each old checked id becomes an OK result. If the set is missing, the result map is
            // empty.
            EtatVerifications(actuelle, cochees.associateWith { Resultat.OK })
        } else {
            EtatVerifications(actuelle)
        }

        // Les anciennes cases cochées ont été reprises ci-dessus : seule la version est gardée.
        val editeur = p.edit()
        editeur.putString(VERSION, actuelle)
        // The old set is removed on every launch, so it is read at most once. After that, results
        // last only if changer has written ETAT.
        editeur.remove(COCHEES)
        editeur.apply()

        // Une vérification qui a survécu à l'arrêt de l'appli mérite d'être rappelée.
        if (_etat.value.guide) NotificationVerification.afficher(contexte, _etat.value, liste)
    }

    /** Coche ou décoche le point [id]. */
    fun basculer(id: String) {
        changer(VerificationGuidee.basculer(_etat.value, id))
    }

    /** Efface l'état de la vérification. */
    fun toutEffacer() {
        changer(VerificationGuidee.toutEffacer(_etat.value))
    }

    // ------------------------------------------------------------------
    // Le guide : l'état qui voyage dans les préférences, pas dans un écran
    // ------------------------------------------------------------------

    /** Commence la vérification guidée. */
    fun commencer() {
        changer(VerificationGuidee.commencer(_etat.value, liste, demandees))
    }

    /** Réponse à l'étape en cours ; l'état et la notification suivent. */
    fun repondre(r: Resultat, note: String? = null) {
        changer(VerificationGuidee.repondre(_etat.value, r, note))
    }

    /** Revient à l'étape précédente. */
    fun precedente() {
        changer(VerificationGuidee.precedente(_etat.value))
    }

    /** Quitte le guide. */
    fun quitter() {
        changer(VerificationGuidee.quitter(_etat.value))
    }

    /** Replie ou déplie l'affichage du guide, sans toucher à la notification. */
    fun replier(replie: Boolean) {
        // Folding only affects display, so the notification stays as it is.
        changer(_etat.value.copy(replie = replie), notifier = false)
    }

    /** Point de passage de toute modification de l'état : mémoire, préférences et notification
     * dans le même mouvement. */
    @Synchronized
    private fun changer(e: EtatVerifications, notifier: Boolean = true) {
        _etat.value = e
        val editeur = p.edit()
        // apply() writes asynchronously. The in-memory value is already set, so readers of etat
        // see the change at once.
        editeur.putString(ETAT, VerificationGuidee.encoder(e))
        editeur.apply()
        if (!notifier) return
        // The notification exists only while the guide is active. Any other state removes it.
        if (e.guide) NotificationVerification.afficher(contexte, e, liste)
        else NotificationVerification.retirer(contexte)
    }

    /** Le texte du rapport : version, appareil, résultats, notes, points demandés et plantages
     * enregistrés. */
    fun rapport(): String {
        val e = _etat.value
        return VerificationGuidee.rapport(
            actuelle, appareil(), liste, e.resultats, e.notes,
            demandees, JournalPlantages.toutes(contexte),
        )
    }

    /** L'adresse à ouvrir sur l'ordinateur, tirée de l'adresse de base réglée et de la version. */
    fun adresseOrdinateur(): String = VerificationGuidee.adresseOrdinateur(
        getRadios(contexte).reglages.base.value, actuelle,
    )

    companion object {
        private const val COCHEES = "cochees"
        private const val VERSION = "version"
        private const val ETAT = "etat"

        /** Le fabricant et le modèle, la version d'Android, et le niveau d'API. */
        fun appareil(): String {
            val fabricant = Build.MANUFACTURER.orEmpty()
                .replaceFirstChar { it.titlecase() }
            val modele = Build.MODEL.orEmpty()
            // Le modèle reprend parfois le nom du fabricant : on ne l'écrit pas deux fois.
            val nom = if (modele.startsWith(fabricant, ignoreCase = true)) modele
                      else "$fabricant $modele".trim()
            return "$nom, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        }
    }
}
