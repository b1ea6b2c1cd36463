package fr.talraria.aceradios.coeur

import fr.talraria.contrat.mymusic1.TitreDemande

/** Un lot de titres en attente et la source dont il provient. */
public data class TitresAttente(val titres: List<TitreDemande>, val source: SourceTitres)
