package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.FusionCopies
import fr.talraria.aceradios.coeur.emissions.LectureMisesAJour
import fr.talraria.aceradios.reseau.Reponse

/**
 * Source d'épisodes adossée au serveur partagé : les copies reçues sont fusionnées avec le
 * stock local via [FusionCopies].
 *
 * [lire] reçoit les ids, le nombre d'épisodes, le drapeau des écartés et le geste, et rend la
 * réponse brute. Toute défaillance de [lire] est traitée comme une absence de réponse.
 */
class SourceServeur(
    private val stock: StockFlux,
    private val lire: suspend (ids: List<String>, episodes: Int, ecartes: Boolean, geste: Boolean) -> Reponse,
    /** Horloge en secondes, injectable pour les tests. */
    private val horloge: () -> Long = { System.currentTimeMillis() / 1000 },
    /** Réceptacle des analyses partagées lues au passage. */
    private val analyses: AnalyseServeur? = null,
    /** Réceptacle des paramètres de signalement lus au passage. */
    private val signalement: ReglagesSignalement? = null,
    /** Identifiant d'un téléchargement en cours pour une émission, transmis à la fusion. */
    private val enCours: (idEmission: String) -> String? = { null },
) : SourceEpisodes {

    /**
     * Vérifie l'émission auprès du serveur et fusionne la copie reçue dans le stock. Ne jette
     * jamais : sans réponse exploitable, rend une copie vide.
     */
    override suspend fun verifier(e: Emission, geste: Boolean): CopieFlux {
        // demander gives null on a thrown error, a non-ok reply or a reply without this id; the
        // stock is then left untouched and an empty copy is returned.
        val (copie, aVuLeCache) = demander(e, geste) ?: return CopieFlux()
        // The local copy is narrowed to the emission's current flux before merging. The merge also
        // receives the in-progress download id and whether the reply came from cache. Its result
        // is written back.
        return FusionCopies.remplacer(
            stock.lire(e.id).pourFlux(e.flux), copie, enCours(e.id), aVuLeCache,
        ).also { stock.ecrire(e.id, it) }
    }

    /** Aperçu jetable (pas de fusion). */
    override suspend fun apercu(e: Emission): CopieFlux = demander(e, false)?.first ?: CopieFlux()

    private suspend fun demander(e: Emission, geste: Boolean): Pair<CopieFlux, Boolean>? {
        // Only this emission is asked for, with EPISODES_FICHE episodes and discarded ones
        // included.
        val reponse = runCatching { lire(listOf(e.id), EPISODES_FICHE, true, geste) }
            .getOrNull()
            ?.takeIf { it.ok } ?: return null
        // The shared blocks are kept before the id lookup, so they are stored even when the reply
        // has no copy for this emission.
        garderAnalyses(reponse.corps)
        val copies = LectureMisesAJour.copies(reponse.corps)
        val copie = copies?.get(e.id)
            ?: return null
        // verifieEn takes the local clock at receipt and nomFlux is forced to the emission's flux.
        // The cache flag rides along for the merge.
        return copie
            .copy(
                verifieLe = horloge(),
                flux = e.flux,
            )
            .let { it to reponse.depuisCache }
    }

    /** Garde les blocs publics qui accompagnent toute réponse : analyses et paramètres de
     *  signalement. */
    private fun garderAnalyses(corps: String) {
        analyses?.memoriser(
            LectureMisesAJour.analyses(corps),
            LectureMisesAJour.revisionAnalyses(corps),
            LectureMisesAJour.parametresPubs(corps),
        )
        // The previous parameters stay in place when the reply carries none.
        signalement?.let { stockage ->
            LectureMisesAJour.parametresSignalement(corps)?.let { stockage.parametres = it }
        }
    }

    /**
     * Rafraîchissement en lot : chaque copie reçue est fusionnée dans le stock, et les ids servis
     * par le serveur sont rendus. Ne jette jamais : hors ligne ou réponse non exploitable
     * renvoient un ensemble vide et l'état local reste intact.
     */
    suspend fun rafraichirLot(emissions: List<Emission>): Set<String> {
        // One request covers the whole batch: EPISODES_LOT episodes, no discarded ones.
        val reponse = runCatching { lire(emissions.map { it.id }, EPISODES_LOT, false, false) }
            .getOrNull()
            ?.takeIf { it.ok } ?: return emptySet()
        val copies = LectureMisesAJour.copies(reponse.corps)
            ?: return emptySet()
        // The shared blocks are kept only once the copies parse.
        garderAnalyses(reponse.corps)
        // One timestamp for the batch, so every copy gets the same verifieEn.
        val maintenant = horloge()
        for (e in emissions) {
            // Emissions absent from the reply keep their stored copy unchanged.
            val copie = copies[e.id] ?: continue
            stock.ecrire(
                e.id,
                FusionCopies.fusionner(
                    stock.lire(e.id).pourFlux(e.flux),
                    copie.copy(
                        verifieLe = maintenant,
                        flux = e.flux,
                    ),
                ),
            )
        }
        // Only requested ids are returned; extra ids in the reply are ignored.
        return emissions.map { it.id }.filter { copies.containsKey(it) }.toSet()
    }

    companion object {
        const val CHEMIN = "/api/v1/mises-a-jour.php"

        /** Nombre d'épisodes demandés pour une fiche d'émission. */
        const val EPISODES_FICHE = 40

        /** Nombre d'épisodes demandés par le rafraîchissement en lot. */
        const val EPISODES_LOT = 3

        /** Adresse de la requête de mises à jour pour [ids] ; [ecartes] ajoute `ecartes=1`. */
        fun adresseDe(base: String, ids: List<String>, episodes: Int = EPISODES_FICHE, ecartes: Boolean = true): String {
            // adresseDe("B", listOf("a", "b"), 3, false) gives
            // "B/api/v1/mises-a-jour.php?emissions=a,b&episodes=3&analyses=1".
            val params = buildList {
                add("emissions=${ids.joinToString(",")}")
                add("episodes=$episodes")
                if (ecartes) add("ecartes=1")
                add("analyses=1")
            }
            return base + CHEMIN + "?" + params.joinToString("&")
        }
    }
}
