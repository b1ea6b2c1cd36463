package fr.talraria.aceradios.coeur

/** Une carte de l'annuaire regroupant les flux d'une même radio. */
class CarteAnnuaire(val flux: List<StationIcecast>) {
    /** Dernier ordre calculé, mémorisé avec le réglage économe qui l'a produit. */
    @Volatile
    private var ordre: Pair<Boolean, List<StationIcecast>>? = null

    val nom: String = RegroupementAnnuaire.nomCarte(flux)
    /**
     * An empty country becomes null.
     */
    val pays: String? = RegroupementAnnuaire.paysCarte(flux).takeIf { it.isNotEmpty() }
    val genre: String? = flux.firstNotNullOfOrNull { it.genre }
    val adulte: Boolean = flux.any { it.adulte }
    val muette: Boolean = flux.all { it.muette }
    val debitMax: Int? = flux.mapNotNull { it.debit }.maxOrNull()
    val auCatalogue: Boolean = flux.any { it.cid != null }

    /** L'identifiant de la carte : celui de son premier flux. */
    val id: String get() = flux[0].id

    /**
     * The flag and its list are kept in one pair, so they are always read together. Asking with
     * the other flag recomputes the order and replaces the cached pair.
     */
    fun ordonnes(econome: Boolean): List<StationIcecast> {
        ordre?.takeIf { it.first == econome }?.let { return it.second }
        return RegroupementAnnuaire.ordonner(flux, econome).also { ordre = econome to it }
    }

    /** Le premier flux dans l'ordre de lecture. */
    fun meilleur(econome: Boolean): StationIcecast = ordonnes(econome)[0]

    /**
     * distinct() keeps the first occurrence of each format, so the formats follow the reading
     * order.
     */
    fun formats(econome: Boolean): List<String> =
        ordonnes(econome).map { RegroupementAnnuaire.formatFlux(it) }.distinct()

    fun contient(id: String): Boolean = flux.any { it.id == id }
}
