/*
 * Shows the snackbars queued in the given host state, in the home Scaffold's message slot.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun ContenuAccueilMessages(messages: SnackbarHostState) = SnackbarHost(hostState = messages)
