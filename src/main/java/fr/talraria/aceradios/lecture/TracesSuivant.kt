package fr.talraria.aceradios.lecture

/**
 * Points de trace du « suivant », entre l'appui et le son. Ils n'ont aucun
 * effet dans cette version.
 */
object TracesSuivant {
    @Volatile private var appuiMs = 0L
    @Volatile private var appuis = 0   // taps dont on n'a pas encore vu l'image

    /**
     * Empty bodies, so these calls record nothing.
     */
    fun etape(nom: String) {}
    fun appui(source: String) {}
    fun premierSon(titre: CharSequence?) {}
    fun morceau(titre: CharSequence?) {}
}
