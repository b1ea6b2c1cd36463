package fr.talraria.aceradios.coeur

/** Gain appliqué au son des radios. */
object GainRadio {
    /**
     * At 1.0 the promotion gain and the start volume pass unchanged; any other value scales both.
     */
    const val GAIN = 1.0f

    /** Gain de promotion pour l'instant [t], tiré de PromotionPrecharge, multiplié par GAIN. */
    fun promotion(t: Double): Float = PromotionPrecharge.gains(t).second.toFloat() * GAIN

    /** Volume de départ : 0 en préchargement, GAIN sinon. */
    fun gainDepart(precharge: Boolean): Float = if (precharge) 0f else GAIN
}
