/*
 * Offers three filter choices, TOUS, DIRECTS and WEBRADIOS, with no data attached.
 */
package fr.talraria.aceradios.coeur

enum class TypeFiltre {
    TOUS, DIRECTS, WEBRADIOS
}
