package fr.talraria.aceradios.donnees

/** Une image réduite : ses octets et son type. */
internal class ImageReduite(val octets: ByteArray, val type: String)
