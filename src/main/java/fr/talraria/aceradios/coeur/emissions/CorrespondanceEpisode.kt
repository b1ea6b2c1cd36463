package fr.talraria.aceradios.coeur.emissions

/** Deux lectures d'un même épisode, comme [RefEpisode.est] : même id, ou même clé [CleEpisode.url] non vide. */
object CorrespondanceEpisode {
    fun meme(a: Episode, b: Episode): Boolean =
        a.id == b.id || CleEpisode.url(a).let { it.isNotEmpty() && it == CleEpisode.url(b) }
}
