/*
 * Orders changed stations newest first by swapping the arguments to compareValues on le.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.StationChangee

internal class ParDateDecroissante : Comparator<StationChangee> {
    override fun compare(a: StationChangee, b: StationChangee): Int = compareValues(b.le, a.le)
}
