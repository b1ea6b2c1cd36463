/*
 * Keeps the navigation state across recreation through rememberSaveable with the Sauvegarde saver.
 */
package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun rememberEtatNavigation(): EtatNavigation =
    rememberSaveable(saver = EtatNavigation.Sauvegarde) { EtatNavigation.nouvelle() }
