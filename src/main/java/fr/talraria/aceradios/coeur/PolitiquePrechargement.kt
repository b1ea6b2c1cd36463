package fr.talraria.aceradios.coeur

import fr.talraria.aceradios.coeur.ActionPrechargement.ATTENDRE
import fr.talraria.aceradios.coeur.ActionPrechargement.GARDER
import fr.talraria.aceradios.coeur.ActionPrechargement.LIBERER
import fr.talraria.aceradios.coeur.ActionPrechargement.PREPARER
import fr.talraria.aceradios.coeur.PermissionPrechargement.Differe
import fr.talraria.aceradios.coeur.PermissionPrechargement.Permis
import fr.talraria.aceradios.coeur.PermissionPrechargement.Refuse

/**
 * Décide si l'app précharge la radio suivante, en fonction de ce que fait
 * l'utilisateur.
 *
 *  - **Android Auto** : précharger sans hésiter.
 *  - **Écran allumé** : précharger seulement si un geste ou un appui ⏭
 *    remonte à moins de `SANS_GESTE_MS` (2 min).
 *  - **Écran éteint** : ne précharger **que si l'utilisateur a appuyé sur ⏭
 *    il y a moins de `SUIVANT_RECENT_MS`**.
 *  - Si l'écran vient à peine de s'allumer (< `ALLUMAGE_MS`) et sans ⏭
 *    récent, on attend un court instant avant de décider.
 *
 * Pas d'Android ici : la décision est une pure fonction du [ContextePrechargement]
 * et du temps, pour rester testable sur la JVM.
 */
object PolitiquePrechargement {

    /** Un geste « sur l'interface » remonte à moins de 2 min. */
    const val SANS_GESTE_MS = 2 * 60_000L

    /** Fenêtre pendant laquelle un appui ⏭ reste récent, même écran éteint. */
    const val SUIVANT_RECENT_MS = 2 * 60_000L

    /** Temps de réflexion minimal quand l'écran repasse allumé. */
    const val ALLUMAGE_MS = 2_000L

    fun permission(
        c: ContextePrechargement,
        maintenantMs: Long,
        mode: ModePrechargement,
        reseauNonFacture: Boolean,
    ): PermissionPrechargement {
        // Checked before the network test so that the refusal reason names the setting rather than
        // the Wi-Fi.
        if (mode == ModePrechargement.JAMAIS) return Refuse("réglage Jamais")
        if (!Prechargement.autorise(mode, reseauNonFacture)) {
            return Refuse("pas de Wi-Fi (réseau facturé)")
        }
        // Android Auto skips every screen and gesture check, but not the mode and network checks
        // above.
        if (c.androidAuto) return Permis
        // A recent ⏭ press allows preloading with the screen off. It also counts as a fresh
        // gesture and skips the wait after the screen turns on.
        val surveille = recent(c.dernierSuivantMs, maintenantMs, SUIVANT_RECENT_MS)
        if (!c.ecranAllume) {
            // Écran éteint : seulement sur demande explicite de ⏭ récent.
            return if (surveille) Permis else Refuse("écran éteint, pas de ⏭ récent")
        }
        // L'utilisateur a-t-il manipulé l'interface récemment ?
        if (!surveille && !recent(c.dernierGesteMs, maintenantMs, SANS_GESTE_MS)) {
            return Refuse("2 min sans geste")
        }
        // L'écran vient juste de s'allumer : on attend un peu.
        if (!surveille && c.ecranAllumeDepuisMs != null &&
            maintenantMs - c.ecranAllumeDepuisMs < ALLUMAGE_MS
        ) {
            return Differe("écran allumé à l'instant")
        }
        return Permis
    }

    fun action(
        p: PermissionPrechargement,
        prechargee: String?,
        cible: String?,
        courante: String?,
    ): ActionPrechargement = when (p) {
        is Differe -> ATTENDRE
        is Refuse -> if (prechargee != null) LIBERER else ATTENDRE
        // Permitted, yet with no target, or a target that is already playing, there is nothing to
        // preload. Any preloaded stream is released.
        Permis -> when {
            cible == null || cible == courante ->
                if (prechargee != null) LIBERER else ATTENDRE
            // The target is already preloaded, so it is kept instead of being prepared again.
            cible == prechargee -> GARDER
            else -> PREPARER
        }
    }

    /**
     * Veille rapide si l'écran est allumé, en Android Auto, si la suivante
     * est préparée ou si ⏭ a été appuyé récemment.
     */
    fun veilleRapide(c: ContextePrechargement, maintenantMs: Long, preparee: Boolean): Boolean =
        c.ecranAllume || c.androidAuto || preparee ||
            recent(c.dernierSuivantMs, maintenantMs, SUIVANT_RECENT_MS)

    /**
     * A timestamp in the future (negative gap) is never recent. Both ends of the window are
     * inclusive.
     */
    private fun recent(instantMs: Long?, maintenantMs: Long, fenetreMs: Long): Boolean =
        instantMs != null && (maintenantMs - instantMs) in 0..fenetreMs
}
