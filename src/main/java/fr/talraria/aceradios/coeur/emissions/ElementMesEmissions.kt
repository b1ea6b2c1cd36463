package fr.talraria.aceradios.coeur.emissions

/**
 * Les émissions d'Aceradio sont ici en deux catégories : les émissions et les
 * groupes d'émissions.
 *
 * Un groupe est un ensemble fini d'émissions regroupées pour de bonnes raisons
 * par un producteur particulier ou par quelqu'un qui aime toutes ces émissions.
 *
 * Ces éléments de MesEmissions sont potentiellement introuvables si le catalogue
 * n'a pas été synchronisé.
 * On collectionne aussi des "emissions" de journaux qui sont en fait ici une collection
 * non exploitable des différentes éditions d'un journal.
 */
sealed interface ElementMesEmissions {
    /**
     * Simple uses the raw emission id, while Groupe and Journaux add a prefix so their keys stay
     * apart from plain emission ids.
     */
    val cle: String
    fun emissionsLiees(): List<String>

    data class Simple(val ligne: LigneMonEmission) : ElementMesEmissions {
        override val cle: String
            get() = ligne.emission.id

        override fun emissionsLiees(): List<String> {
            return listOf(ligne.emission.id)
        }
    }

    data class Groupe(val info: InfoGroupe) : ElementMesEmissions {
        override val cle: String
            get() = "groupe-" + info.groupe.id

        override fun emissionsLiees(): List<String> {
            return info.groupe.membres
        }
    }

    data class Journaux(val groupe: String,
                        val titre: String,
                        val lignes: List<LigneMonEmission>,
                        val dernier: EpisodeDeJournal?) : ElementMesEmissions {
        override val cle: String
            get() = "journaux-" + groupe

        override fun emissionsLiees(): List<String> {
            return lignes.map { it.emission.id }
        }

        /**
         * False when no latest episode is known, and then aEcouter is not called; otherwise the
         * smart cast passes a non-null dernier with every line's suivi.
         */
        val nonEcoute: Boolean
            get() = dernier != null
                    && EnsembleJournaux.aEcouter(dernier, lignes.map { it.suivi })
    }


}
