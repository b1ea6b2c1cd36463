package fr.talraria.aceradios.coeur

/**
 * Une empreinte acoustique ([Empreintes.calculer]) : le [hash] d'une paire de pics du spectre et
 * le [decalage], en trames de 32 ms, de son premier pic depuis le début de la capture.
 */
data class Empreinte(val hash: Int, val decalage: Int)
