package fr.talraria.aceradios.lecture

/** Issue d'un passage du [TraiteurRemontees] : fini, ou à relancer plus tard par le worker. */
enum class IssueRemontees { TERMINE, REESSAYER_PLUS_TARD }
