package fr.talraria.aceradios.coeur

import java.time.Year

/** L'année d'un morceau : bornes, choix et affichage. */
object Annee {
    /** Une année plausible, de 1900 à l'an prochain ; sinon null. */
    fun valide(an: Long?): Int? = an?.takeIf { it in 1900L..Year.now().value + 1L }?.toInt()

    /**
     * La plus ancienne année plausible entre [annee] et celles des enregistrements
     * [equivalents] du même morceau : l'année de sa première sortie.
     */
    fun premiereSure(annee: Int?, equivalents: List<Int> = emptyList()): Int? =
        (listOfNotNull(annee) + equivalents).mapNotNull { valide(it.toLong()) }.minOrNull()

    /** « (1984) » après un titre, rien sans année. */
    fun suffixe(annee: Int?): String = annee?.let { " ($it)" } ?: ""
}
