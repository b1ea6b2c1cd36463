package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.extraits.QuotaExtraits

/** Réglages des extraits : les garder après reconnaissance, et dans quel [quota]. */
data class ReglagesExtraits(val garder: Boolean, val quota: QuotaExtraits)
