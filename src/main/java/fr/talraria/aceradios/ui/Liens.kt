package fr.talraria.aceradios.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Ouvre [url] dans l'appli qui la prend, de préférence [paquet] ; si [paquet] n'est pas installé,
 * n'importe quelle appli qui sait l'ouvrir.
 */
fun ouvrirLien(contexte: Context, url: String, paquet: String? = null) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (contexte !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        contexte.startActivity(Intent(intent).setPackage(paquet))
    } catch (e: ActivityNotFoundException) {
        if (paquet == null) dire(contexte, "Aucune appli pour ouvrir ce lien.")
        else ouvrirLien(contexte, url)
    }
}

/** Le même, sous la forme `contexte.ouvrirLien(url)`. */
fun Context.ouvrirLien(url: String) = ouvrirLien(this, url, null)

/** Message bref à l'usager. */
fun dire(contexte: Context, message: String) {
    Toast.makeText(contexte, message, Toast.LENGTH_LONG).show()
}
