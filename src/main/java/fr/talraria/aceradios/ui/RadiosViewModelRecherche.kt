package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.Filtres
import fr.talraria.aceradios.coeur.Recherche
import kotlinx.coroutines.delay

/** Recherche de titres pour la requête courante des filtres. */
internal suspend fun RadiosViewModel.rechercher(f: Filtres) {
        val q = f.recherche
        // Below two non-space characters after normalizing, results clear at once, without the
        // debounce delay.
        if (Recherche.normaliser(q).replace(" ", "").length < 2) {
            diffusions.value = q to emptyMap(); return
        }
        delay(300) // anti-rebond : ne part pas à chaque frappe
        diffusions.value = q to app.rechercheTitres.chercher(q)
    }
