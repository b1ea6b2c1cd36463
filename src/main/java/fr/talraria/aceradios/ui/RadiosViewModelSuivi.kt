package fr.talraria.aceradios.ui

/** Lance le suivi officiel de la station [id]. */
suspend fun RadiosViewModel.suivreFiche(id: String) {
        // Only delegates to suivreOfficiel, so any failure reaches the caller.
        suivreOfficiel(id)
    }
