package fr.talraria.aceradios.donnees

/** Noms du fournisseur d'export ([FournisseurExport]), tels que le manifeste les déclare. */
object NomsExport {

    /** Autorité du fournisseur. */
    fun autorite(paquet: String): String = "$paquet.export"

    /** Permission exigée des appelants. */
    fun permission(paquet: String): String = "$paquet.permission.EXPORT"
}
