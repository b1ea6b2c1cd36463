package fr.talraria.aceradios.ui

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.insertSeparators
import androidx.paging.map

import fr.talraria.aceradios.coeur.DoublonsHistorique
import fr.talraria.aceradios.coeur.JoursHistorique
import fr.talraria.aceradios.coeur.LigneEcranHistorique
import fr.talraria.aceradios.coeur.LigneHistorique
import fr.talraria.aceradios.coeur.OfficielsHistorique
import fr.talraria.aceradios.donnees.TitreLocal

import java.time.LocalDate

/**
 * Prépare les lignes de l'écran : retrait des titres techniques et des
 * doublons, intercalage des titres officiels, puis séparateurs de jour.
 */
fun PagingData<TitreLocal>.enLignes(
    technique: (TitreLocal) -> Boolean,
    officielles: List<LigneHistorique>,
    aujourdhui: LocalDate,
): PagingData<LigneEcranHistorique> {
    // A title counts as a duplicate by its station, its artist/title key and its start time.
    val filtre = DoublonsHistorique.Filtre<TitreLocal>(
        TitreLocal::station,
        { DoublonsHistorique.cle(it.artiste, it.titre) },
        TitreLocal::debut,
    )
    // Technical titles are dropped before the duplicate filter sees them. Official titles are
    // inserted before day separators, so the separators also use official start times.
    return filter { !technique(it) && filtre.garder(it) }
        .map { LigneEcranHistorique.Element(it) }
        .insertSeparators { avant, apres -> intercaler(officielles, avant, apres) }
        .insertSeparators { avant, apres ->
            JoursHistorique.separateur(avant.debutBas(), apres.debutHaut(), aujourdhui)
        }
}

/** Voisin formé d'un titre local, ou null pour toute autre ligne. */
private fun LigneEcranHistorique?.voisin(): OfficielsHistorique.Voisin? =
    ((this as? LigneEcranHistorique.Element<*>)?.valeur as? TitreLocal)
        ?.let { OfficielsHistorique.Voisin(it.artiste, it.titre, it.debut) }

/** Officiels entre les deux lignes voisines : rien s'il n'y en a aucun. */
private fun intercaler(
    officielles: List<LigneHistorique>,
    avant: LigneEcranHistorique?,
    apres: LigneEcranHistorique?,
): LigneEcranHistorique? {
    // With no official titles, skip the neighbour lookup and insert nothing between rows.
    if (officielles.isEmpty()) return null
    val lignes = OfficielsHistorique.entre(
        officielles,
        avant.voisin(),
        apres.voisin(),
    )
    // An empty result inserts no row rather than an empty group.
    return lignes.takeIf { it.isNotEmpty() }?.let { LigneEcranHistorique.Officiels(it) }
}

/** Début de la ligne vue du bas : le dernier officiel pour un groupe. */
private fun LigneEcranHistorique?.debutBas(): Long? = when (this) {
    is LigneEcranHistorique.Element<*> -> (valeur as? TitreLocal)?.debut
    is LigneEcranHistorique.Officiels -> lignes.lastOrNull()?.debut
    else -> null
}

/** Début de la ligne vue du haut : le premier officiel pour un groupe. */
private fun LigneEcranHistorique?.debutHaut(): Long? = when (this) {
    is LigneEcranHistorique.Element<*> -> (valeur as? TitreLocal)?.debut
    is LigneEcranHistorique.Officiels -> lignes.firstOrNull()?.debut
    else -> null
}
