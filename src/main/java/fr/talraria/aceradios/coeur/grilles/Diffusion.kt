/*
 * Holds one broadcast with a required start, end and title; AffichageGrille.libelle turns it into
 * the on-screen label.
 */
package fr.talraria.aceradios.coeur.grilles

/**
 * Optional fields default to null, so a Diffusion can be built from its start, end and title
 * alone.
 */
data class Diffusion(
    val debut: Long,
    val fin: Long,
    val titre: String,
    val animateur: String? = null,
    val image: String? = null,
    val lien: String? = null,
    /** État de la diffusion, facultatif. */
    val etat: EtatDiffusion? = null,
)
