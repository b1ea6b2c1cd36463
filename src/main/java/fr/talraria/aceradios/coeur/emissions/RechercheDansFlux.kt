package fr.talraria.aceradios.coeur.emissions

class RechercheDansFlux(private val voulu: Episode?) {

    var emission: String? = null
        private set
    var apparu: Boolean = false
        private set

    private var enteteLu = false
    private val tampon = StringBuilder()

    var texte: String? = null
        private set
    var trouve: Episode? = null
        private set

    /** (épisode, description) des autres épisodes croisés en chemin. */
    private val _annexes = mutableListOf<Pair<Episode, String?>>()
    val annexes: List<Pair<Episode, String?>> get() = _annexes

    /**
     * Ajoute le prochain morceau. Renvoie true dès que la recherche peut s'arrêter.
     */
    fun ajouter(morceau: String): Boolean {
        tampon.append(morceau)
        if (!enteteLu) {
            val fin = AnalyseFlux.debutDesEpisodes(tampon)
            if (fin < 0) return false
            lireEntete(tampon.substring(0, fin))
            tampon.delete(0, fin)
            // Sans épisode voulu, on ne lit que l'entête.
            if (voulu == null) return true
        }
        while (true) {
            val (bloc, fin) = AnalyseFlux.premierBloc(tampon) ?: return false
            tampon.delete(0, fin)
            val ep = AnalyseFlux.episodeDeBloc(bloc) ?: continue
            val desc = DescriptionHtml.borner(AnalyseFlux.notes(bloc))
            if (voulu != null && CorrespondanceEpisode.meme(voulu, ep)) {
                apparu = true
                trouve = ep
                texte = desc
                return true
            }
            if (desc != null && _annexes.size < MAX_ANNEXES) _annexes.add(ep to desc)
        }
    }

    /** Fin du flux : si l'entête n'a pas été repéré, tout le tampon en tient lieu. */
    fun terminer() {
        if (!enteteLu) lireEntete(tampon.toString())
    }

    private fun lireEntete(entete: String) {
        enteteLu = true
        emission = DescriptionHtml.borner(AnalyseFlux.descriptionBrute(entete))
    }

    companion object {
        const val MAX_ANNEXES = 5
    }
}
