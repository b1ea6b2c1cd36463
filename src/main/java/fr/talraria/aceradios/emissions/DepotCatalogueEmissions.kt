package fr.talraria.aceradios.emissions

import android.content.Context
import fr.talraria.aceradios.coeur.emissions.CatalogueEmissions
import fr.talraria.aceradios.coeur.emissions.LectureCatalogueEmissions
import fr.talraria.aceradios.reseau.ClientSite
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Cache disque + rafraîchissement réseau du catalogue des émissions : le fichier local est
 * servi d'abord, puis remplacé par la version du site quand celle-ci est lisible. Le fichier
 * est réécrit en entier.
 */
class DepotCatalogueEmissions(
    context: Context,
    private val site: ClientSite,
) {
    /**
     * Must stay declared before _etat, whose initializer reads this file during construction.
     */
    private val fichier = File(context.filesDir, "emissions-catalogue.json")
    private val verrou = Mutex()
    private val _etat = MutableStateFlow(
        EtatCatalogueEmissions(lireFichier()),
    )
    val etat: StateFlow<EtatCatalogueEmissions> = _etat.asStateFlow()
    val catalogue: CatalogueEmissions? get() = _etat.value.catalogue

    /**
     * A missing or unparsable file yields null instead of throwing.
     */
    private fun lireFichier(): CatalogueEmissions? =
        runCatching {
            if (fichier.isFile) LectureCatalogueEmissions.lire(fichier.readText()) else null
        }.getOrNull()

    /**
     * The lock serializes refreshes so concurrent calls cannot interleave file writes and state
     * updates.
     */
    suspend fun actualiser() = verrou.withLock {
        _etat.update { it.copy(chargement = true) }
        val reponse = site.lirePublic("${site.base}/api/v1/emissions.php")
        val frais = if (reponse.ok) LectureCatalogueEmissions.lire(reponse.corps) else null
        // Inutile de réécrire le fichier si la réponse vient du cache et qu'il existe déjà.
        if (frais != null && !(reponse.depuisCache && fichier.isFile)) {
            // A write failure is ignored; the fresh catalogue is still shown.
            withContext(Dispatchers.IO) { runCatching { fichier.writeText(reponse.corps) } }
        }
        // A failed or unreadable fetch keeps the catalogue already shown; erreur is set only when
        // nothing can be shown.
        _etat.update { courant ->
            val aAffiche = frais ?: courant.catalogue
            EtatCatalogueEmissions(
                catalogue = aAffiche,
                chargement = false,
                indisponible = aAffiche == null,
            )
        }
    }
}
