package fr.talraria.aceradios.coeur

/** Canal de la version installée ([MiseAJour.canalDeLaVersion]). */
enum class CanalVersion { STABLE, BETA, INCONNU }
