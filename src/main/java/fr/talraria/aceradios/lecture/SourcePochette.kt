package fr.talraria.aceradios.lecture

// Une source d'illustration (pochette) pour un morceau.
interface SourcePochette {
    val nom: String
    /**
     * Null means this source found nothing, so SourcesPochette asks the next one.
     */
    suspend fun chercher(artiste: String, titre: String): String?
}
