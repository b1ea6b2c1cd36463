package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * File "Episodes a ecouter" : ordre d'ecoute persistant, bornee a [MAX]
 * entrees. Toutes les operations sont pures et rendent une nouvelle liste.
 */
object FileEcoute {

    /**
     * Hard cap on the file: ajouter drops new entries once it is reached, and lire truncates to
     * it.
     */
    const val MAX = 100

    /**
     * Cap per emission on a single nouveautes call, applied after sorting, so the oldest
     * qualifying episodes win.
     */
    const val MAX_PAR_EMISSION = 5

    fun ajouter(file: List<EntreeFile>, e: EntreeFile): List<EntreeFile> {
        // An entry already matched by estCet (episode plus cle) leaves the file unchanged, so
        // adding twice is harmless.
        if (file.any { it.estCet(e.episode, e.cle) }) return file
        // A full file silently ignores the entry rather than evicting an older one.
        return if (file.size >= MAX) file else file + e
    }

    fun retirer(file: List<EntreeFile>, episode: String, cle: String? = null): List<EntreeFile> =
        file.filterNot { it.estCet(episode, cle) }

    /** Deplace l'entree a `index` de `decalage` positions. */
    fun deplacer(file: List<EntreeFile>, index: Int, decalage: Int): List<EntreeFile> {
        // Destination is an index in the final list. Example: [a,b,c], index 0, shift 2 gives
        // [b,c,a].
        val destination = index + decalage
        // Out-of-range moves and a zero shift return the same list instead of throwing.
        if (index !in file.indices || destination !in file.indices || decalage == 0) return file
        return file.toMutableList().apply { add(destination, removeAt(index)) }
    }

    /** Remet une entree supprimee a sa position d'origine (bornee a la taille de la file). */
    fun remettre(file: List<EntreeFile>, e: EntreeFile, index: Int): List<EntreeFile> {
        if (file.any { it.estCet(e.episode, e.cle) }) return file
        // Clamping means a stale index past the end appends and a negative one inserts at the
        // front.
        return file.toMutableList().apply { add(index.coerceIn(0, size), e) }
    }

    /**
     * Prochaine entree a lire apres `courant` : la premiere de la file qui
     * n'est pas l'episode courant.
     */
    fun suivante(
        file: List<EntreeFile>,
        courant: String? = null,
        cleCourant: String? = null,
    ): EntreeFile? = file.firstOrNull { e -> courant == null || !e.estCet(courant, cleCourant) }

    /**
     * Nettoyage automatique : retire les episodes ecoutes ou depasses des
     * emissions suivies. Les entrees d'emissions non suivies restent. Pur.
     */
    fun nettoyer(file: List<EntreeFile>, suivis: List<SuiviEmission>): List<EntreeFile> =
        file.filter { e ->
            val suivi = suivis.firstOrNull { it.id == e.emission } ?: return@filter true
            // Dropped if its id or key was listened to, or if it is dated at or before
            // passeJusqua. A value of 0 or less disables the date cut, and undated entries are
            // kept.
            e.episode !in suivi.ecoutes && e.cle !in suivi.ecoutes &&
                    (suivi.passeJusqua <= 0 || e.date == null || e.date > suivi.passeJusqua)
        }

    /**
     * Marque la file entiere comme vue (un seul point de bascule). Pur.
     */
    fun vues(file: List<EntreeFile>): List<EntreeFile> =
        file.map { if (it.nouveau) it.copy(nouveau = false) else it }

    /** Nombre d'entrees encore marquees nouvelles. */
    fun nombreNouveaux(file: List<EntreeFile>): Int = file.count { it.nouveau }

    /**
     * Ne garde que les entrees qui ne sont pas marquees nouvelles. Pur.
     */
    fun sansNouveaux(file: List<EntreeFile>): List<EntreeFile> = file.filterNot { it.nouveau }

    /**
     * Nouveautes prioritaires : pour chaque emission suivie avec
     * `prioritaire = true`, ses episodes publies depuis
     * `max(prioritaireDepuis, depuis)`, en excluant :
     *  - les bandes-annonces (`type == "trailer"`) ;
     *  - les ecoutes/depasses (geres par `estDepasse`) ;
     *  - les episodes deja dans la file ;
     * tries du plus ancien au plus recent, bornes a [MAX_PAR_EMISSION] par
     * emission et a la capacite restante de la file ([MAX]). Ces nouveautes
     * sont marquees `nouveau = true`. Pur (gardes/emission injectees).
     */
    fun nouveautes(
        suivis: List<SuiviEmission>,
        file: List<EntreeFile>,
        gardes: (String) -> List<Episode>,
        emission: (String) -> Emission?,
    ): List<EntreeFile> {
        // Working copy of the file, so the duplicate check and the MAX check also count episodes
        // added earlier in this loop.
        val resultat = file.toMutableList()
        val ajoutes = mutableListOf<EntreeFile>()
        for (suivi in suivis) {
            if (!suivi.prioritaire) continue
            val emissionRef = emission(suivi.id) ?: continue
            // The comparison below is strict, so an episode dated exactly at the threshold is
            // excluded, as are undated ones.
            val seuil = maxOf(suivi.prioritaireDepuis, suivi.depuis)
            gardes(suivi.id)
                .asSequence()
                .filter { it.date != null && it.date > seuil }
                .filterNot { suivi.estDepasse(it) }
                .filterNot { it.type == "trailer" }
                .filterNot { resultat.any { entree -> entree.estCet(it.id, CleEpisode.url(it)) } }
                .sortedBy { it.date }
                .take(MAX_PAR_EMISSION)
                .forEach { episode ->
                    if (resultat.size >= MAX) return ajoutes
                    val entree = EntreeFile.de(emissionRef, episode, nouveau = true)
                    resultat.add(entree)
                    ajoutes.add(entree)
                }
        }
        // Only the new entries are returned; merging them into the file is left to the caller.
        return ajoutes
    }

    /** Phrase d'accroche d'un lot de nouveautes prioritaires. */
    fun accroche(n: Int): String =
        if (n == 1) "1 nouvel épisode de vos émissions prioritaires"
        else "$n nouveaux épisodes de vos émissions prioritaires"

    /**
     * Optional fields are omitted when null, and "nouveau" is only written when true; lire
     * restores the defaults.
     */
    fun ecrire(file: List<EntreeFile>): String = buildJsonObject {
        put("format", 1)
        put("file", buildJsonArray {
            for (e in file) add(buildJsonObject {
                put("emission", e.emission)
                put("episode", e.episode)
                put("cle", e.cle)
                put("titre", e.titre)
                put("nom_emission", e.nomEmission)
                e.image?.let { put("image", it) }
                e.date?.let { put("date", it) }
                if (e.nouveau) put("nouveau", true)
            })
        })
    }.toString()

    /**
     * Null or unparseable text, or a missing "file" array, gives an empty file.
     */
    fun lire(texte: String?): List<EntreeFile> {
        if (texte == null) return emptyList()
        return analyser(texte)
            ?.objet()
            ?.get("file")
            ?.liste()
            .orEmpty()
            .mapNotNull { el ->
                val o = el.objet() ?: return@mapNotNull null
                // Entries without a non-blank emission and episode are dropped, not repaired.
                val emission = o.texte("emission")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val episode = o.texte("episode")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Champs facultatifs absents : vide / false par defaut.
                EntreeFile(
                    emission = emission,
                    episode = episode,
                    cle = o.texte("cle").orEmpty(),
                    titre = o.texte("titre").orEmpty(),
                    nomEmission = o.texte("nom_emission").orEmpty(),
                    image = o.texte("image"),
                    date = o.entier("date"),
                    nouveau = o.texte("nouveau") == "true",
                )
            }
            .take(MAX)
    }
}
