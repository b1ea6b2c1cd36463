package fr.talraria.aceradios.coeur

data class ReponseTiers(val code: Int, val corps: String = "") {
    /** Le code 0 signale qu'aucune réponse n'a été reçue. */
    val reseauAbsent get() = code == 0
    companion object {
        /**
         * Code 0 with an empty body, so reseauAbsent is true.
         */
        val RESEAU_ABSENT = ReponseTiers(0)
        fun ok(corps: String) = ReponseTiers(200, corps)
    }
}
