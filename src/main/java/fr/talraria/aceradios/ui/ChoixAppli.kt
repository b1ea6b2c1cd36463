package fr.talraria.aceradios.ui

import android.app.Activity
import android.content.pm.PackageManager
import fr.talraria.aceradios.radios

/**
 * Oublie la dernière appli choisie dans le sélecteur si elle n'est plus installée.
 */
fun nettoyerChoixAppli(activite: Activity) {
    val reglages = activite.radios.reglages
    val paquet = reglages.derniereAppli.value ?: return
    try {
        activite.packageManager.getPackageInfo(paquet, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        reglages.oublierDerniereAppli()
    }
}
