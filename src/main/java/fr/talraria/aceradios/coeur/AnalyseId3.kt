package fr.talraria.aceradios.coeur

/** Triage des trames ID3. */
object AnalyseId3 {

    /** Motif d'URL de l'image de repli, servie quand aucune pochette
     *  n'est connue. */
    private val IMAGE_PAR_DEFAUT = Regex("/fallback/", RegexOption.IGNORE_CASE)

    /** Pochette : dernière trame `WXXX` dont la description commence par
     *  `artworkURL`. L'image de repli ne compte pas.
     *
     *  `null` si le flux n'en fournit pas. */
    private fun pochette(trames: List<TrameId3>): String? =
        trames.lastOrNull {
            // The last matching frame wins.
            it.id == "WXXX" &&
                (it.description ?: "").startsWith("artworkURL", ignoreCase = true) &&
                !IMAGE_PAR_DEFAUT.containsMatchIn(it.valeur)
        }?.valeur

    /** Vrai si une trame artworkURL porte l'image de repli. */
    private fun fallback(trames: List<TrameId3>): Boolean =
        trames.any {
            it.id == "WXXX" &&
                (it.description ?: "").startsWith("artworkURL", ignoreCase = true) &&
                IMAGE_PAR_DEFAUT.containsMatchIn(it.valeur)
        }

    /** Vrai si le flux annonce une émission (et non une musique) : une
     *  trame `TRSO = "RTL Group"` sans `TCON = "song"`, ou, à défaut,
     *  l'image de repli sous la trame artworkURL. */
    fun estEmission(trames: List<TrameId3>): Boolean {
        val trso = trames.any { it.id == "TRSO" && it.valeur.equals("RTL Group", true) }
        // When TRSO is present it decides alone; the fallback image is only consulted without it.
        if (trso) {
            return trames.none { it.id == "TCON" && it.valeur.equals("song", true) }
        }
        return fallback(trames)
    }

    /** Métadonnées d'un flux ID3. `null` sur une émission (TRSO=RTL Group ou
     *  image de repli sous artworkURL) ou sans morceau identifiable. */
    fun titre(trames: List<TrameId3>, nomStation: String): Titre? {
        if (estEmission(trames)) return null
        // Without TIT2 there is no title, even if TPE1 is present; the artist may be null.
        val titre = trames.lastOrNull { it.id == "TIT2" }?.valeur ?: return null
        return Nettoyage.titre(
            artiste = trames.lastOrNull { it.id == "TPE1" }?.valeur,
            titre = titre,
            nomStation = nomStation,
            pochette = pochette(trames),
        )
    }
}
