/*
 * Offers two jaquette kinds, POCHETTE and LOGO, with no data or behaviour attached.
 */
package fr.talraria.aceradios.coeur

enum class TypeJaquette { POCHETTE, LOGO }
