package fr.talraria.aceradios.ui.annuaire

import fr.talraria.aceradios.coeur.CarteAnnuaire

/** Délègue à `contentType` le type de contenu de la carte à l'index donné. */
private class GrilleAnnuaireItemContentType(
    private val contentType: (CarteAnnuaire) -> Any?,
    private val items: List<CarteAnnuaire>,
) : (Int) -> Any? {
    /**
     * Index must be valid in items; the lookup happens on every call.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
