package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.lecture.EtatLecture

/** Vrai si [actif] et que l'affichage en cours n'autorise pas les actions de titre. */
@Composable
fun enPub(actif: Boolean = true): Boolean {
    val affichage = EtatLecture.affichage.collectAsStateWithLifecycle()
    return actif && !affichage.value.actionsTitre()
}

/** Sous-titre : « Publicité » pendant une publicité, sinon rien. */
@Composable
fun sousTitrePub(actif: Boolean): String? {
    return if (enPub(actif)) "Publicité" else null
}
