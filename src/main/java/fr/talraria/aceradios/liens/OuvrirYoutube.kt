package fr.talraria.aceradios.liens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import fr.talraria.aceradios.coeur.emissions.Ailleurs

/** Ouvre un lien externe dans l'appli adéquate. */
object OuvrirYoutube {

    /** Ouvre le lien externe [ailleurs] dans l'appli adéquate. */
    fun ouvrir(contexte: Context, ailleurs: Ailleurs) {
        // Une adresse refusée par adresseSure() ne déclenche aucun lancement.
        val url = Ailleurs.adresseSure(ailleurs.url) ?: return
        // BROWSABLE limits the targets to activities that accept links from a browser; NEW_TASK
        // lets a non-activity context launch it.
        val intention = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With no app able to take the link, startActivity throws; a short message is shown
        // instead of crashing.
        try {
            contexte.startActivity(intention)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(contexte, "Aucune application pour ouvrir ce lien.", Toast.LENGTH_SHORT).show()
        }
    }
}
