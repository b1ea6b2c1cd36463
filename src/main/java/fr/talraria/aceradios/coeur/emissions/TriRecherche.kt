package fr.talraria.aceradios.coeur.emissions

/**
 * Tri des résultats de recherche.
 *
 * Le tri « dernier épisode » place les émissions avec une dernière diffusion
 * connue en tête (les plus récentes d’abord), puis celles sans date, et
 * repousse en fin de liste les émissions inactives.
 */
enum class TriRecherche(val code: String, val libelle: String) {
    PERTINENCE("pertinence", "Pertinence"),
    DERNIER_EPISODE("dernier", "Dernier épisode");

    companion object {
        /**
         * A null or unknown code falls back to PERTINENCE.
         */
        fun de(code: String?): TriRecherche = entries.firstOrNull { it.code == code } ?: PERTINENCE

        /**
         * Parse une date avec décalage (ou un instant ISO « …T…Z ») en secondes
         * Unix, ou null si vide/illisible.
         */
        fun instant(texte: String?): Long? {
            val t = texte?.trim().orEmpty()
            if (t.isEmpty()) return null
            // Instant.parse is only the fallback. Any parse failure gives null.
            return runCatching { java.time.OffsetDateTime.parse(t).toEpochSecond() }
                .recoverCatching { java.time.Instant.parse(t).epochSecond }
                .getOrNull()
        }

        /** Applique le tri à la page de résultats (sans toucher au reste). */
        fun trier(resultats: List<ResultatSite>, tri: TriRecherche): List<ResultatSite> = when (tri) {
            PERTINENCE -> resultats
            // sortedWith is stable, so within a group equal keys keep their relevance order.
            // Groups 1 and 2 compare on null only.
            DERNIER_EPISODE -> resultats.sortedWith(
                compareBy<ResultatSite> { groupe(it) }
                    .thenByDescending { if (groupe(it) == 0) it.derniere else null },
            )
        }

        /** 0 = diffusion connue, 1 = sans date, 2 = inactive. */
        internal fun groupe(r: ResultatSite): Int = when {
            r.inactif -> 2
            r.derniere == null -> 1
            else -> 0
        }

        /**
         * Libellé lisible de la date de dernier épisode, « il y a X » pour le
         * récent, absolue pour l’ancien. [maintenant] et [derniere] sont en
         * secondes Unix. Vide si [derniere] est null. La date absolue est
         * formatée dans [zone] (par défaut la zone système).
         */
        fun libelleDate(derniere: Long?, maintenant: Long, zone: java.time.ZoneId = java.time.ZoneId.systemDefault()): String {
            val ts = derniere ?: return ""
            // A date in the future gives a negative gap and shows "à l'instant".
            val ecart = maintenant - ts
            return when {
                ecart < 60 -> "à l'instant"
                ecart < 3600 -> "il y a ${ecart / 60} min"
                ecart < 86400 -> "il y a ${ecart / 3600} h"
                // Integer division floors the value, so 7199 s reads "il y a 1 h".
                ecart < 30 * 86400 -> "il y a ${ecart / 86400} j"
                // > 30 jours : date courte, avec l’année au-delà de 300 jours.
                else -> {
                    // The comparison is strict, so exactly 300 days still omits the year.
                    val pattern = if (ecart > 300 * 86400) "d MMM yyyy" else "d MMM"
                    java.time.format.DateTimeFormatter
                        .ofPattern(pattern, java.util.Locale.FRANCE)
                        .format(java.time.Instant.ofEpochSecond(ts).atZone(zone))
                }
            }
        }
    }
}
