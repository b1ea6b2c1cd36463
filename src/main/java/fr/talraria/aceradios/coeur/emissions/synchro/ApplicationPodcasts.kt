package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.texte
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EntreeFile
import fr.talraria.aceradios.coeur.emissions.ModeSuivi
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.coeur.emissions.VitessesEmission
import fr.talraria.aceradios.coeur.emissions.synchro.ReglesPodcasts.Etat

import kotlinx.serialization.json.JsonObject

/** Application pure des structures de synchro Podcasts — aucune dépendance plateforme. */
object ApplicationPodcasts {
    /** Nombre maximal de positions mémorisées par émission — au-delà, les plus anciennes sont éclipsées. */
    private const val POSITIONS_MAX = 100

    /**
     * Applique l'état relayé d'un épisode à une émission suivie : registre des écoutes,
     * positions par clef et position en cours.
     *
     * @param idLocal Clef d'écoute non portable synonyme de la clef de l'épisode, ou `null`
     *   quand il n'y en a aucune.
     */
    fun avecEtatEpisode(
        s: SuiviEmission,
        d: EpisodeRegistre,
        idLocal: String?,
    ): SuiviEmission {
        val cle = d.episode
        // The episode counts as the one in progress when it matches either by portable key or by
        // the local listening id.
        val synonyme = s.enCoursCle == cle || (idLocal != null && s.enCours == idLocal)
        // Flattened copy clears the in-progress slot so a synonym id does not stay current once
        // the state moves elsewhere.
        val aplatie = if (synonyme) s.copy(enCours = null, positionMs = 0L, enCoursCle = null, enCoursDureeMs = 0L) else s
        // Retire tout l'ensemble de synonymes (clef + `idLocal` + id local qui précède la clef)
        // avant la réinsertion sous l'unique clef portable.
        val ecoutesSansCle = sansEcoute(s.ecoutes, cle, idLocal)
        // Every branch starts without this key's position; only EN_COURS off the current device
        // puts it back.
        val positionsSansCle = s.positionsParCle - cle

        // Exhaustif (aucun `else`) : ajouter un état à `Etat` casse la compilation ici plutôt que de
        // glisser silencieusement en EN_COURS.
        return when (ReglesPodcasts.etatEffectif(d)) {
            // idLocal is written just before cle, which is how sansEcoute later finds it as the
            // preceding entry; without one, cle stands twice, so the entry before its last copy is
            // never another episode's. takeLast(600) keeps the newest 600: with 601 entries the
            // oldest one goes.
            Etat.ECOUTE -> aplatie.copy(
                ecoutes = (ecoutesSansCle + listOf(idLocal ?: cle, cle)).takeLast(600),
                positionsParCle = positionsSansCle,
            )
            Etat.NON_ECOUTE -> aplatie.copy(
                ecoutes = ecoutesSansCle, positionsParCle = positionsSansCle,
            )
            // Requires posMs to be set for EN_COURS; `!!` throws otherwise. This branch starts
            // from s, not aplatie, so enCours stays in place.
            Etat.EN_COURS -> if (synonyme) {
                // Reprise sur le poste qui l'écoutait déjà : position locale toujours vive.
                s.copy(
                    ecoutes = ecoutesSansCle, positionMs = d.posMs!!,
                    positionsParCle = positionsSansCle,
                    enCoursCle = cle, enCoursDureeMs = d.dureeMs ?: 0L,
                )
            } else {
                // The key was removed above, so re-adding it puts it last in insertion order and
                // takeLast(POSITIONS_MAX) evicts the oldest positions first.
                val entree = cle to d.posMs!!
                aplatie.copy(
                    ecoutes = ecoutesSansCle,
                    positionsParCle = (positionsSansCle + entree).entries
                        .toList().takeLast(POSITIONS_MAX).associate { it.key to it.value },
                )
            }
        }
    }

    /**
     * Absent fields fall back to defaults (priority 0, skip 0, speed 100 %, passeJusqua 0) rather
     * than keeping current values; only depuis is preserved.
     */
    fun avecReglages(s: SuiviEmission, d: JsonObject, maintenantS: Long): SuiviEmission {
        val mode = ModeSuivi.de(d.texte("mode"))
        val depuis = d.entier("depuis") ?: s.depuis
        // Positive → reste prioritaire ; premier horodatage conservé, ou maintenant s'il n'y en
        // avait pas. Zéro ou absente → sort de la classe.
        val priorite = d.entier("priorite") ?: 0L
        val prioritaireDepuis = if (priorite > 0L) {
            // coerceAtLeast(1) because 0 means "not prioritary"; a clock reading of 0 would
            // otherwise be lost.
            s.prioritaireDepuis.takeIf { it > 0 } ?: maintenantS.coerceAtLeast(1)
        } else {
            0L
        }
        // Clamped to 0..120 seconds, e.g. 300 becomes 120 and -5 becomes 0.
        val sautDebutS = (d.entier("saut_debut_s") ?: 0L).toInt().coerceIn(0, 120)
        val vitessePct = d.entier("vitesse_pct") ?: 100L
        // Percent to factor, e.g. 150 gives 1.5.
        val vitesse = VitessesEmission.regler(vitessePct / 100.0)
        val passeJusqua = d.entier("passe_jusqua") ?: 0L
        return s.copy(
            mode = mode, depuis = depuis,
            sautDebutS = sautDebutS, vitesse = vitesse, prioritaireDepuis = prioritaireDepuis, passeJusqua = passeJusqua,
        )
    }

    /**
     * Crée le suivi d'une émission reçue par relais, avec le mode et les réglages portables transmis.
     */
    fun suiviDepuisRelais(id: String, d: JsonObject, maintenantS: Long): SuiviEmission =
        avecReglages(SuiviEmission(id, ModeSuivi.de(d.texte("mode")), maintenantS), d, maintenantS)

    /**
     * Construit la file locale à partir d'une file relayée.
     * Adopte la référence portable si l'émission est suivie localement ; sinon, l'entrée est ignorée.
     *
     * @param entrees Liste JSON reçue de l'autre appareil.
     * @param locale La file locale, dont les entrées existantes sont réutilisées.
     * @param idPourRef Résolution callback : retourne l'id local de l'émission d'une ref, ou `null`
     *   si elle n'est pas suivie ici.
     * @param emission Résolution callback : fournit l'`Emission` de référence pour renseigner le nom.
     * @param nonRelayable Prédicat : indique les éléments locaux à conserver en fin de file.
     */
    fun fileDepuisRelais(
        entrees: List<JsonObject>,
        locale: List<EntreeFile>,
        idPourRef: (String) -> String?,
        emission: (String) -> Emission?,
        nonRelayable: (EntreeFile) -> Boolean = { false },
    ): List<EntreeFile> {
        val entreesReçues = entrees.mapNotNull { e ->
            val ref = e.texte("emission") ?: return@mapNotNull null
            val id = idPourRef(ref) ?: return@mapNotNull null
            val cle = e.texte("episode") ?: return@mapNotNull null
            // An existing local entry for the same show and key is reused as is, keeping its local
            // fields.
            locale.firstOrNull { it.emission == id && it.cle == cle }
                ?: EntreeFile(
                    id, cle, cle, e.texte("titre").orEmpty(),
                    emission(id)?.nom.orEmpty(),
                )
        }
        // Ajoute les éléments locaux non relayables et applique la limite de 100 entrées.
        return (entreesReçues + locale.filter(nonRelayable)).take(100)
    }

    /** Extrait les entrées de la file d'un élément décodé ; un élément supprimé n'en produit aucune. */
    fun entreesDe(e: ElementPodcast): List<JsonObject> =
        if (e.supprime) {
            emptyList()
        } else {
            ReglesPodcasts.fileOrdonnee(FileRegistre.depuis(e.donnees)).map { it.json() }
        }

    /** Retire du registre les clés d'écoute d'un épisode : la clef, `idLocal`, et l'entrée qui
     *  précède la clef (l'id local enregistré avec elle lors d'une écoute antérieure), sauf si
     *  c'est une clef de repli `u:`. */
    private fun sansEcoute(ecoutes: List<String>, cle: String, idLocal: String?): List<String> {
        // Index 0 has no predecessor; the last copy of the key is the one written with its id.
        val repli = ecoutes.lastIndexOf(cle).takeIf { it > 0 }
            ?.let { ecoutes[it - 1] }?.takeUnless { it.startsWith("u:") }
        return ecoutes.filterNot { it == cle || it == idLocal || it == repli }
    }
}
