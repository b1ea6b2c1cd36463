package fr.talraria.aceradios.ui

import android.content.Context

import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.lecture.EtatLecture

// Demande le retrait de la note « pub » pour cette section, puis l'annonce.
internal class RetirerPubAction(
    private val p: PlagePub,
    private val contexte: Context,
) : () -> Unit {
    override fun invoke() {
        // The section is identified only by debutMs; tryEmit does not suspend and its result is
        // unchecked, so the announcement follows either way.
        EtatLecture.retirerPubNotee.tryEmit(p.debutMs)
        dire(contexte, "Retirée : ce n'est plus une pub pour ce fichier.")
    }
}
