package fr.talraria.aceradios.coeur

/**
 * Reprise au lancement : rappel de la dernière radio écoutée.
 *
 * Une étape pure, sans Android :
 *  - [serialiser] / [lire] : passer la dernière écoute en texte (JSON) pour la stocker ;
 *  - [station] : la faire revivre en [Station] jouable, depuis le catalogue.
 *
 * Quand un catalogue est fourni, c'est lui qui fait foi : une station retirée depuis n'en ressort
 * pas.
 */
object Reprise {

    /** Mémorise une écoute (les URL suspectes ou vides sont écartées). */
    fun noter(s: Station, flux: String?, maintenant: Long): DerniereEcoute =
        DerniereEcoute(
            id = s.id, nom = s.nom, groupe = s.groupe,
            logo = urlHttpsSure(s.logo), flux = urlHttpsSure(flux),
            le = maintenant,
        )

    /** Texte à écrire dans le stockage. */
    fun serialiser(d: DerniereEcoute): String =
        getJson().encodeToString(DerniereEcoute.serializer(), d)

    /** Relit le texte stocké ; un contenu absent, vide ou malveillant donne null. L'identifiant
     * est contrôlé : c'est lui que l'on retrouve dans le catalogue, jamais une donnée brute. */
    fun lire(texte: String?): DerniereEcoute? {
        if (texte.isNullOrBlank()) return null
        val dernier = runCatching { getJson().decodeFromString(DerniereEcoute.serializer(), texte) }
            .getOrNull() ?: return null
        // The id must be 1 to 80 ASCII letters, digits, underscores or hyphens; any other id
        // rejects the whole entry.
        val idSur = dernier.id.matches(Regex("^[A-Za-z0-9_-]{1,80}$"))
        return dernier.takeIf { idSur && it.nom.isNotBlank() }
    }

    /**
     * Redonne la [Station] jouable de la dernière écoute. S'il y a un catalogue, on le préfère et
     * l'on y retrouve la station par son identifiant. En l'absence de catalogue, on joue l'URL
     * mémorisée, déjà filtrée par [noter].
     */
    fun station(d: DerniereEcoute?, c: Catalogue?): Station? {
        if (d == null) return null
        // With a catalogue, only the id is used; the stored name, logo and stream are ignored.
        if (c != null) return c.station(d.id)
        // Without a catalogue, the stream and logo are the values filtered when the entry was
        // recorded.
        return Station(
            id = d.id, nom = d.nom, groupe = d.groupe, logo = d.logo,
            flux = d.flux,
        )
    }
}
