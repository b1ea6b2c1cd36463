@file:JvmName("RadiosAppKt")

package fr.talraria.aceradios

import android.content.Context

/**
 * Accès à l'application [RadiosApp] depuis n'importe quel contexte.
 */
val Context.radios: RadiosApp
    get() = applicationContext as RadiosApp
