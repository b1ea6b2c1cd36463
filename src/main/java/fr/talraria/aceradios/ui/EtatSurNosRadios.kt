package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.SurNosRadios
import fr.talraria.aceradios.coeur.TitresConnus

/**
 * État de la question « sur nos radios » : au repos, en cours, répondue
 * ([Reponse]) ou en échec ([Echec]).
 */
internal sealed interface EtatSurNosRadios {
    /** Aucune question posée. */
    data object Repos : EtatSurNosRadios
    /** Une question est en cours. */
    data object EnCours : EtatSurNosRadios
    /** La réponse : les titres trouvés, et la réponse brute. */
    data class Reponse(val trouves: List<SurNosRadios.Trouve>, val brute: TitresConnus) : EtatSurNosRadios
    /** La question a échoué. */
    data class Echec(val message: String) : EtatSurNosRadios
}
