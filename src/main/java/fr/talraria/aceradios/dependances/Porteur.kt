package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.RadiosApp

/**
 * Porte l'application jusqu'aux conteneurs : ils sont construits avant qu'elle soit posée ici, et
 * ne la lisent qu'à la première utilisation d'un service.
 */
class Porteur {
    lateinit var app: RadiosApp
}
