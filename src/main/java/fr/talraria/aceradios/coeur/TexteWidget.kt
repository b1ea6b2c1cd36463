package fr.talraria.aceradios.coeur

/**
 * Formateurs des textes du widget (home screen) — purs, testés hors Android.
 */
object TexteWidget {

    /** Nom de station à afficher : à défaut, libellé neutre. */
    fun station(nom: String?): String = nom?.ifBlank { null } ?: "zed webRadio"

    /** Ligne secondaire selon l'état lecture + titre : « Artiste — Titre » (ou le
     *  titre seul sans artiste) si on est en lecture et connait le titre courant,
     *  « En direct » en lecture sans titre, « En pause · touchez ▶ pour reprendre »
     *  si une station est sélectionnée mais la lecture arrêtée, et
     *  « Touchez ▶ : une de vos radios démarre » sans station. */
    fun detail(joue: Boolean, titre: Titre?, aUneStation: Boolean): String = when {
        // A playing title with blank text falls through to "En direct" rather than showing an
        // empty line.
        joue && titre != null && titre.titre.isNotBlank() ->
            if (titre.artiste.isBlank()) titre.titre
            else "${titre.artiste} — ${titre.titre}"
        // Playing is checked before aUneStation, so a selected station only shows the pause text
        // when stopped.
        joue -> "En direct"
        aUneStation -> "En pause · touchez ▶ pour reprendre"
        else -> "Touchez ▶ : une de vos radios démarre"
    }
}
