package fr.talraria.aceradios.coeur

/** Choix du contenu de la fenêtre des nouveautés. */
sealed interface DecisionQuoiDeNeuf {
    data class Annoncer(
        val versions: List<VersionNouveautes>,
        val points: List<PointNouveaute>,
        val verifier: List<String> = emptyList(),
    ) : DecisionQuoiDeNeuf

    data object PremierLancement : DecisionQuoiDeNeuf

    data object Rien : DecisionQuoiDeNeuf
}
