package fr.talraria.aceradios.coeur.emissions.synchro

/** Ce que la passerelle sait d'un élément Podcasts déjà reçu : son empreinte et, pour les
 *  écoutes relayées, l'état appliqué.
 *
 *  @param ecouteMaj Le `maj` de l'élément écoute correspondant à l'état appliqué. */
internal data class ConnuPodcast(
    val h: String,
    val ecoute: Boolean? = null,
    val ecouteMaj: Long? = null,
)
