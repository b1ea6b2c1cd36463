package fr.talraria.aceradios.coeur

/** Libellés des versions bêta. */
object CanalBeta {
    /** Titre du bandeau de mise à jour pour une version bêta. */
    fun titreBandeau(version: String): String = "Nouvelle version bêta $version disponible"

    /** La version, suivie de son canal quand c'est la bêta. */
    fun versionAvecCanal(version: String, canal: CanalVersion?): String =
        if (canal == CanalVersion.BETA) "$version (bêta)" else version
}
