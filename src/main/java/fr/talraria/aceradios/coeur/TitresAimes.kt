package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Les morceaux « coups de cœur », reliés à YouTube Music pour l'écoute : lien manuel posé par
 * l'utilisateur, ou lien automatique marqué [TitreAime.youtubeAuto] tant qu'il n'est pas confirmé.
 * Sérialisés par [serialiser] et relus par [charger].
 *
 * Pur, sans Android : collection [MutableList] simple, limitée à [CAPACITE] éléments. Les mutations
 * qui renvoient un booléen indiquent à l'appelant s'il y a lieu de sauvegarder.
 */
class TitresAimes private constructor(private val liste: MutableList<TitreAime>) {
    constructor() : this(mutableListOf())

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    fun tous(): List<TitreAime> = liste.toList()

    fun contient(artiste: String, titre: String): Boolean =
        liste.any { Coeur.meme(it, artiste, titre) }

    /**
     * Bascule un coup de cœur à partir d'un titre diffusé : l'ajoute en tête (jaquette ramenée en
     * https), ou le retire s'il y est. Renvoie l'état final (true = aimé).
     */
    fun basculer(t: TitreAime): Boolean {
        // A title already present is removed first, so toggling a liked track always unlikes it,
        // even if the title is blank.
        if (liste.removeAll { Coeur.meme(it, t.artiste, t.titre) }) return false
        if (t.titre.isBlank()) return false
        val sure = t.copy(jaquette = urlHttpsSure(t.jaquette))
        liste.add(0, sure)
        // The newest entry sits at index 0, so trimming from the end drops the oldest entries once
        // CAPACITE is exceeded.
        while (liste.size > CAPACITE) liste.removeAt(liste.lastIndex)
        return true
    }

    /** Lie (ou délie si [videoId] est null/invalide) manuellement à YouTube Music — efface le flag auto. */
    fun lier(cle: String, videoId: String?): Boolean {
        val i = liste.indexOfFirst { it.cle == cle }
        if (i < 0) return false
        val id = videoId?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) }
        // An invalid id unlinks the same way as null. Any pending suggested track is dropped,
        // since the user has decided.
        liste[i] = liste[i].copy(youtube = id, youtubeAuto = false, pisteProposee = null) // lier/délier : décision prise
        return true
    }

    /**
     * Pose un lien automatique, uniquement s'il n'existe pas déjà un lien manuel confirmé : on ne
     * réécrase jamais le travail de l'utilisateur.
     */
    fun lierAuto(cle: String, videoId: String): Boolean {
        val i = liste.indexOfFirst { it.cle == cle }
        if (i < 0 || !YouTubeMusic.ID_VIDEO.matches(videoId)) return false
        val t = liste[i]
        // Only a manual link blocks this. An earlier automatic link can be replaced by a newer
        // one.
        if (t.youtube != null && !t.youtubeAuto) return false // lien manuel confirmé : intouchable
        liste[i] = t.copy(youtube = videoId, youtubeAuto = true, pisteProposee = null)
        return true
    }

    /** Dépose la piste proposée « à vérifier » sans l'appliquer. */
    fun proposerPiste(cle: String, videoId: String?): Boolean {
        val i = liste.indexOfFirst { it.cle == cle }
        if (i < 0) return false
        liste[i] = liste[i].copy(pisteProposee = videoId?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) })
        return true
    }

    /** Retire le coup de cœur de clé [cle]. Sans effet s'il n'y était pas. */
    fun retirer(cle: String) {
        liste.removeAll { it.cle == cle }
    }

    /** Retire la reproduction synchro de ce coup de cœur (id [Synchro.cleAime]). Sans effet sinon. */
    fun retirerSynchro(cleSynchro: String) {
        liste.removeAll { it.cle == cleSynchro }
    }

    /**
     * Réplique un coup de cœur **synchronisé**, identifié par son id [Synchro.cleAime]. S'il existe,
     * sa date et son lien YouTube sont mis à jour ; sinon il est créé, [stationId] ne servant qu'à
     * cette création.
     */
    fun appliquerSynchro(artiste: String, titre: String, le: Long?, youtube: String?, stationId: String?) {
        if (titre.isBlank()) return
        val cle = Synchro.cleAime(artiste, titre)
        val i = liste.indexOfFirst { it.cle == cle }
        val yt = youtube?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) }
        if (i >= 0) {
            val t = liste[i]
            // A null or invalid youtube id clears the existing link rather than keeping it. A null
            // date keeps the stored one.
            liste[i] = t.copy(le = le ?: t.le, youtube = yt)
        } else {
            // With no date given, the creation time is the current time in seconds, matching the
            // unit used for sorting by le.
            liste.add(TitreAime(artiste, titre, stationId.orEmpty(), "", le ?: System.currentTimeMillis() / 1000, null, yt))
            // Synced entries can carry old dates, so the list is re-sorted newest first. The trim
            // below then still removes the oldest.
            if (liste.size > 1) liste.sortByDescending { it.le }
            while (liste.size > CAPACITE) liste.removeAt(liste.lastIndex)
        }
    }

    /** Les coups de cœur dont l'artiste, le titre ou la station contiennent tous les mots de [requete]. */
    fun chercher(requete: String): List<TitreAime> {
        // A query that normalises to no words returns the whole list.
        val mots = Recherche.normaliser(requete).split(' ').filter { it.isNotEmpty() }
        if (mots.isEmpty()) return tous()
        return liste.filter { a ->
            val champ = Recherche.normaliser("${a.artiste} ${a.titre} ${a.stationNom}")
            mots.all { champ.contains(it) }
        }
    }

    fun serialiser(): String = getJson().encodeToString(Etat.serializer(), Etat(liste))

    /** Forme persistée de la liste. */
    @Serializable
    private data class Etat(val titres: List<TitreAime>)

    companion object {
        const val CAPACITE = 5000

        /** Les morceaux dont l'artiste porte un topic, avec leur forme nettoyée (le titre ne change jamais). */
        fun topics(l: List<TitreAime>): List<Pair<TitreAime, TitreAime>> = buildList {
            // Only entries whose artist actually changes after cleaning are kept.
            for (t in l) Nettoyage.sansTopic(t.artiste).takeIf { it != t.artiste }?.let { add(t to t.copy(artiste = it)) }
        }

        /**
         * Nettoie les topics d'artiste puis dédoublonne par clé. Parmi les doublons, on garde la
         * **plus récente**, en lui reportant un lien YouTube (manuel de préférence) si elle n'a
         * qu'un lien auto ou aucun. Le résultat est trié du plus récent au plus ancien.
         */
        fun migrer(l0: List<TitreAime>): List<TitreAime> =
            l0.map { it.copy(artiste = Nettoyage.sansTopic(it.artiste)) }
                .groupBy { it.cle }
                .values.map { doublons ->
                    val gagnant = doublons.maxBy { it.le }
                    // A manual link from any duplicate is preferred over an automatic one,
                    // wherever it sits in the group.
                    val lien = doublons.firstOrNull { it.youtube != null && !it.youtubeAuto } ?: doublons.firstOrNull { it.youtube != null }
                    if (lien != null && (gagnant.youtube == null || gagnant.youtubeAuto)) {
                        gagnant.copy(youtube = lien.youtube, youtubeAuto = lien.youtubeAuto)
                    } else {
                        gagnant
                    }
                }
                .sortedByDescending { it.le }

        /** Les [topics] d'un blob persisté ; vide si le blob est vide ou illisible. */
        fun topicsDans(texte: String?): List<Pair<TitreAime, TitreAime>> =
            if (texte.isNullOrBlank()) emptyList() else
                runCatching { topics(getJson().decodeFromString(Etat.serializer(), texte).titres) }.getOrDefault(emptyList())

        fun charger(texte: String?): TitresAimes {
            if (texte.isNullOrBlank()) return TitresAimes()
            return try {
                TitresAimes(migrer(getJson().decodeFromString(Etat.serializer(), texte).titres).toMutableList())
            } catch (e: Exception) {
                TitresAimes()
            }
        }
    }
}
