package fr.talraria.aceradios.coeur.emissions

/** Pubs d'UN fichier : son empreinte et les plages notées pour lui. */
data class PubsDuFichier(val empreinte: EmpreinteFichier, val plages: List<PlageNotee>)
