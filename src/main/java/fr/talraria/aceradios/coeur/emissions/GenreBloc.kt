package fr.talraria.aceradios.coeur.emissions

/** Le genre d'un bloc, pour que la vue le dessine sans deviner. */
enum class GenreBloc { PARAGRAPHE, TITRE, ELEMENT }
