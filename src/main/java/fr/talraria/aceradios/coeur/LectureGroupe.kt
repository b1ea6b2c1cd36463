package fr.talraria.aceradios.coeur

/** Résultat de la lecture d'un flux de groupe. */
sealed interface LectureGroupe {
	/** Les webradios validées, et le nombre d'entrées écartées. */
	data class Liste(val webradios: List<WebradioGroupe>, val ignorees: Int) : LectureGroupe

	/** Trop peu d'entrées valides. */
	data class TropPeu(val valides: Int) : LectureGroupe

	/** Réponse qui n'est pas du JSON (page Cloudflare). */
	data object PageCloudflare : LectureGroupe

	/** JSON qui n'est pas un catalogue valide. */
	data object Invalide : LectureGroupe
}
