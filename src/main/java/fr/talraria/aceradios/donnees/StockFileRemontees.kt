package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.FileRemontee

// Stockage de la file des remontées.
interface StockFileRemontees {
    // Exécute une opération sur la file persistée et renvoie son résultat.
    fun <T> modifier(bloc: (FileRemontee) -> T): T

    // Vide la file.
    fun vider()
}
