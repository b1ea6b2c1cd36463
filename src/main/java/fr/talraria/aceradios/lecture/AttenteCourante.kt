package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.RaisonAttente

/** 💳🎙 Une attente en cours : sa raison, la fin de pub éventuelle, le crédit et l'état [accroche]. */
data class AttenteCourante(
    val raison: RaisonAttente,
    val finPubMs: Long?,
    val credit: String?,
    val accroche: Boolean = false,
)
