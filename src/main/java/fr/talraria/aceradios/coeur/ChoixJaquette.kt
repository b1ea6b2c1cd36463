package fr.talraria.aceradios.coeur

/**
 * Politique de jaquette, l'ordre prioritaire est :
 * 1. pochette fournie par la radio ;
 * 2. pochette locale extraite de l'APIC (`file:/`) ;
 * 3. base de données de jaquettes ACE ([baseAce]) ;
 * 4. Cover Art Archive ;
 * 5. logo de la station ;
 * 6. sinon aucune jaquette.
 */
object ChoixJaquette {
    /** Vrai si, sans pochette HTTPS ni image locale, une recherche par artiste et titre peut aboutir. */
    fun rechercheUtile(t: Titre, apicLocale: String?): Boolean =
        urlHttpsSure(t.pochette) == null && apicLocale == null && !t.artiste.isBlank() && !t.titre.isBlank()

    /**
     * Checks run in priority order and the first accepted source wins. Only the APIC path skips
     * urlHttpsSure, and it is kept only when it starts with "file:/".
     */
    fun choisir(pochetteRadio: String?, apicLocale: String?, coverArt: String?, logo: String?, baseAce: String? = null): Jaquette {
        // 1. Pochette fournie par la radio.
        urlHttpsSure(pochetteRadio)?.let { return Jaquette(it, SourceJaquette.RADIO) }
        // 2. Miniature locale issue de l'APIC.
        apicLocale?.takeIf { it.startsWith("file:/") }?.let { return Jaquette(it, SourceJaquette.ID3) }
        // 3. Jaquette de la base ACE.
        urlHttpsSure(baseAce)?.let { return Jaquette(it, SourceJaquette.BASE_ACE) }
        // 4. Pochette Cover Art Archive.
        urlHttpsSure(coverArt)?.let { return Jaquette(it, SourceJaquette.COVER_ART_ARCHIVE) }
        // 5. Logotype de la station.
        urlHttpsSure(logo)?.let { return Jaquette(it, SourceJaquette.LOGO) }
        // Reached when every source is null or rejected.
        return Jaquette(null, SourceJaquette.AUCUNE)
    }
}
