/*
 * Suspends while the drawer animates open, so a coroutine must call it.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.DrawerState

suspend fun ouvrirTiroir(tiroir: DrawerState) = tiroir.open()
