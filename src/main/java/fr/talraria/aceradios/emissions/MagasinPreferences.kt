/*
 * Stores text values in a private SharedPreferences file named by nom, one entry per key.
 */
package fr.talraria.aceradios.emissions

import android.content.Context
import android.content.SharedPreferences

/** Adaptateur Android de [MagasinCles], posé sur les préférences. */
class MagasinPreferences(
    context: Context,
    nom: String = "emissions",
) : MagasinCles {
    private val p: SharedPreferences = context.getSharedPreferences(nom, Context.MODE_PRIVATE)
    override fun lire(cle: String): String? = p.getString(cle, null)
    override fun ecrire(cle: String, valeur: String?) {
        // A null value removes the key, so lire returns null again; apply() writes asynchronously.
        p.edit().apply { if (valeur == null) remove(cle) else putString(cle, valeur) }.apply()
    }
}
