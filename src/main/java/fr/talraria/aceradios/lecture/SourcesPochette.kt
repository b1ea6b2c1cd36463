package fr.talraria.aceradios.lecture

// Interroge plusieurs sources de pochette dans l'ordre : la première réponse non nulle l'emporte.
class SourcesPochette(
    private val sources: List<SourcePochette>,
) : SourcePochette {

    override val nom: String = sources.joinToString(" puis ") { it.nom }

    override suspend fun chercher(artiste: String, titre: String): String? {
        for (source in sources) {
            // List order sets priority: later sources are skipped once one answers, and an empty
            // list gives null.
            source.chercher(artiste, titre)?.let { return it }
        }
        return null
    }
}
