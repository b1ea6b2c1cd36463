package fr.talraria.aceradios.coeur

/**
 * Reconnaisseur composite : consulte chaque backend dans l'ordre et renvoie le premier
 * [ResultatAudD.Reconnu] ; sinon le dernier résultat obtenu ([ResultatAudD.Inconnu] si la
 * chaîne est vide). Mémorise dans [source] le nom du reconnaisseur qui a identifié le morceau.
 */
class ChaineReconnaisseurs(private val chaine: List<Reconnaisseur>) : Reconnaisseur {
    @Volatile
    var source: String? = null
        private set

    /**
     * For backends "A" and "B" this gives "A puis B".
     */
    override val nom: String = chaine.joinToString(" puis ") { it.nom }

    override fun reconnaitre(extrait: ExtraitAudio, nomStation: String, stationId: String): ResultatAudD {
        // Cleared first so a failed run never reports the source of an earlier success.
        source = null
        var dernier: ResultatAudD = ResultatAudD.Inconnu
        for (r in chaine) {
            val res = r.reconnaitre(extrait, nomStation, stationId)
            dernier = res
            if (res is ResultatAudD.Reconnu) {
                source = r.nom
                return res
            }
        }
        // Non-recognised result from the last backend, so a later backend's answer replaces
        // earlier ones.
        return dernier
    }
}
