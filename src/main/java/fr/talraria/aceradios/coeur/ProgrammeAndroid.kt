package fr.talraria.aceradios.coeur

/**
 * Description d'une version Android proposée au téléchargement direct.
 * Pur Kotlin, testé sur la JVM.
 */
data class ProgrammeAndroid(
    val version: String,
    val fichier: String,      // nom du fichier
    val taille: Long,         // octets
    val sha256: String,       // empreinte d'intégrité
    val chemin: String,
    // Notes de version.
    val nouveautes: List<VersionNouveautes> = emptyList(),
    val beta: Boolean = false,
)
