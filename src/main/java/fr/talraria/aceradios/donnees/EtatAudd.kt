package fr.talraria.aceradios.donnees

/** État AudD exposé à l'interface. */
data class EtatAudd(
    val cleEnregistree: Boolean,
    val plafond: Int,
    val mois: String,
    val compte: Int,
    val versionCle: Int = 0,
    /** Clé de compte sous forme masquée, si l'utilisateur en a fourni une. */
    val cleCompteMasquee: String? = null,
) {
    /**
     * Either a stored key or a user-supplied account key is enough to enable AudD.
     */
    val active: Boolean get() = cleEnregistree || cleCompteMasquee != null
}
