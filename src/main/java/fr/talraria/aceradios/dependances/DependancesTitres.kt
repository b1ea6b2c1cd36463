package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.donnees.DepotBaseAce
import fr.talraria.aceradios.donnees.DepotCodesTitres
import fr.talraria.aceradios.donnees.DepotExtraits
import fr.talraria.aceradios.donnees.DepotGrilles
import fr.talraria.aceradios.donnees.DepotHistoriqueOfficiel
import fr.talraria.aceradios.donnees.DepotLocal
import fr.talraria.aceradios.donnees.DepotPlaylistJour
import fr.talraria.aceradios.donnees.JournalPartages
import fr.talraria.aceradios.donnees.StockAimes
import fr.talraria.aceradios.donnees.StockEcartes
import fr.talraria.aceradios.donnees.StockEcoutes
import fr.talraria.aceradios.donnees.StockHistorique
import fr.talraria.aceradios.donnees.StockPassagesCodes
import fr.talraria.aceradios.donnees.StockRemontees
import fr.talraria.aceradios.donnees.StockTitresTechniques
import fr.talraria.aceradios.donnees.SynchroCompte
import fr.talraria.aceradios.lecture.CollecteTitres
import fr.talraria.aceradios.lecture.ReconnaissanceExtraits
import fr.talraria.aceradios.lecture.ReconnaissancePassages
import fr.talraria.aceradios.mymusic.EnvoiListes

/** Dépendances rattachées aux titres. */
internal interface DependancesTitres {
    val historique: StockHistorique
    val codes: DepotCodesTitres
    val techniques: StockTitresTechniques
    val reconnaissanceExtraits: ReconnaissanceExtraits
    val reconnaissancePassages: ReconnaissancePassages
    val passages: StockPassagesCodes
    val aimes: StockAimes
    val myMusic: EnvoiListes
    val local: DepotLocal
    val playlists: DepotPlaylistJour
    val ecartes: StockEcartes
    val ecoutes: StockEcoutes
    val remontees: StockRemontees
    val collecte: CollecteTitres
    val partages: JournalPartages
    val synchro: SynchroCompte
    val baseAce: DepotBaseAce
    val officiel: DepotHistoriqueOfficiel
    val grilles: DepotGrilles
    val extraits: DepotExtraits
}
