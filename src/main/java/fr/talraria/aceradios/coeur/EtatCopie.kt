package fr.talraria.aceradios.coeur

/** État d'une copie locale : fraîche, à revalider en fond, ou à revalider. */
enum class EtatCopie { FRAICHE, A_REVALIDER_EN_FOND, A_REVALIDER }
