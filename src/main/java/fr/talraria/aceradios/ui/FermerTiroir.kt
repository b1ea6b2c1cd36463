/*
 * Suspends while the given drawer animates to its closed state.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.DrawerState

suspend fun fermerTiroir(tiroir: DrawerState) = tiroir.close()
