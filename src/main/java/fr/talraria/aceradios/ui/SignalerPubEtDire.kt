package fr.talraria.aceradios.ui

import android.content.Context

// Signale « c'est une pub » et annonce le résultat.
internal suspend fun signalerPubEtDire(
    telecommande: Telecommande,
    contexte: Context,
) {
    // This suspends until the report returns, so the announcement speaks its result.
    val message = telecommande.signalerPub()
    dire(contexte, message)
}
