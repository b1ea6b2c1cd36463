@file:JvmName("RadiosAppKt")

package fr.talraria.aceradios

import android.content.Context

/**
 * Accès à l'application [RadiosApp] depuis n'importe quel contexte.
 */
val Context.radios: RadiosApp
    get() = applicationContext as RadiosApp

/**
 * Le même accès sous les formes d'appel `getRadios(contexte)` et `contexte.getRadios()`.
 */
val getRadios: Context.() -> RadiosApp = { radios }
