package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonElement

/** Forme extension de [analyser] : le texte lu en JSON, null s'il est mal formé. */
internal fun String.analyser(): JsonElement? = analyser(this)
