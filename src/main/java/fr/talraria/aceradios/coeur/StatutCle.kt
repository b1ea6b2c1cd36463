package fr.talraria.aceradios.coeur

/** Le verdict que le site rend à une clé. */
enum class StatutCle(val code: String) {
    OK("ok"),
    AUCUNE("aucune"),
    SANS_DROIT("sans_droit"),
    SANS_COMPTE("sans_compte"),
    REFUSE("refuse"),
    LIMITE("limite"),
    INJOIGNABLE("injoignable"),
    NON_ENROLE("non_enrole");

    companion object {
        /**
         * A null or unknown code yields null rather than throwing.
         */
        fun de(code: String?): StatutCle? = entries.find { it.code == code }
    }
}
