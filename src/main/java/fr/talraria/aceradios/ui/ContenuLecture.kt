/*
 * Fills the home screen's bottom bar with the playback bar.
 */
package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable

@Composable
fun ContenuAccueilBasPage(ouvrirLecture: () -> Unit) = BarreLecture(ouvrirLecture)
