package fr.talraria.aceradios.coeur.emissions

/**
 * Une émission au sens très large et très flou du terme consistant en une liste de
 * medias (lecture) entourée par une station (qui n'est pas forcément en ondes) avec
 * un thème général (info, collectif, musical).
 *
 * Contrairement à l'acception colloquiale, ici, une émission c'est ce qui est défini
 * dans le catalogue.
 *
 * @property id identifiant  d'une émission unique dans le catalogue
 * @property nom nom d'une émission
 * @property station station diffusant l'intégralité de l'émission
 * @property genre genre de l'émission : synthèse générale des genres... A revoir
 * @property flux URL du flux global de l'émission
 * @property image image par défaut à utiliser
 * @property lecture méthode de lecture  de l'émission
 * @property regles les règles de réécoute de l'émission : conservation des épisodes non écoutés
 * @property genres liste des genres (à terme, tags) associés à cette émission
 */
data class Emission(
    val id: String,
    val nom: String,
    val station: String?,
    val genre: String,
    val flux: String,
    val image: String?,
    val lecture: LectureCatalogue,
    val regles: ReglesEpisodes,
    val genres: List<String> = listOfNotNull(
        when {
            /**
             * This default reads genre, declared above, and applies only when genres is not
             * passed. A blank or whitespace-only genre gives an empty list, and "info" gives
             * ["info"]. An explicit genres list is kept as given, even if it differs from genre.
             */
            genre.isBlank() -> null
            else -> genre
        }
    ),
    val rang: Int? = null,
    val langue: String? = null,
    val source: String? = null,
    val auteur: String? = null,
    val ailleurs: Ailleurs? = null
)
