package fr.talraria.aceradios.coeur

/**
 * Lecture du « En cours » côté site — contrat `en-cours.php` de la v1 du site.
 *
 * Le champ `en_cours` de la réponse associe un id de page au morceau joué.
 */
object EnCours {
    const val CHEMIN = "/api/v1/en-cours.php"

    /** Période de rafraîchissement (ms). */
    const val RAFRAICHISSEMENT_MS = 60L * 1000

    /** Durée de cache (ms). */
    const val CACHE_MS = 30L * 1000

    /** Nombre maximal d'ids par URL (les ids au-delà partent dans une URL suivante). */
    const val MAX_IDS = 60

    /** Fraîcheur max (secondes) tolérée pour une info du site (8 min). */
    const val FRAICHEUR = 480L

    /** URL(s) GET : un ou plusieurs `ids=` (ids valides, sans doublon), par paquets ≤ [MAX_IDS]. */
    fun urls(base: String, ids: List<String>): List<String> {
        // Invalid ids and duplicates are dropped before splitting, so every URL holds at most
        // MAX_IDS distinct valid ids. For example, 130 ids give three URLs (60, 60, 10). No valid
        // id gives no URL.
        val valides = ids.filter { it.matches(ID) }.distinct()
        return valides.chunked(MAX_IDS).map { paquet -> "$base$CHEMIN?ids=${paquet.joinToString(",")}" }
    }

    /** id de page → morceau. Entrées illisibles écartées ; vide si rien d'exploitable. */
    fun lire(texte: String): Map<String, EnCoursSite> {
        val racine = analyser(texte).objet()
        // A body that doesn't parse, or has no `en_cours` object, yields an empty map rather than
        // an error.
        val liste = racine?.get("en_cours")?.objet() ?: return emptyMap()
        return liste.mapNotNull { (pageId, valeur) ->
            val obj = valeur.objet()
            val titre = Nettoyage.texte(obj.texte("titre"))
            val depuis = obj.entier("depuis")
            // An entry is kept only with a well-formed page id, a title that is non-empty after
            // cleaning, and a numeric start time.
            if (!pageId.matches(ID) || titre.isEmpty() || depuis == null) {
                null
            } else {
                pageId to EnCoursSite(
                    artiste = Nettoyage.texte(obj.texte("artiste")),
                    titre = titre,
                    depuis = depuis,
                    methode = obj.texte("methode"),
                    pochette = Adresses.httpsPublique(obj.texte("pochette")),
                    annee = Annee.valide(obj.entier("annee")),
                    // Heure de fin du morceau : gardée seulement si elle est cohérente
                    // (après le début, au plus 1 h plus tard).
                    fin = obj.entier("fin")?.takeIf { it > depuis && it - depuis <= 3600 },
                )
            }
        }.toMap()
    }

    /**
     * Mise en avant « A l'instant » : `Artiste — Titre (Année) · il y a X min`. Null si rien
     * (titre vide).
     */
    fun libelle(
        artiste: String,
        titre: String,
        depuis: Long?,
        maintenant: Long,
        annee: Int? = null,
    ): String? {
        // A blank title yields null even when the artist is present.
        if (titre.isBlank()) return null
        val signature = listOf(artiste, titre).filter { it.isNotBlank() }.joinToString(" — ")
        val texte = "\u266A " + signature + Annee.suffixe(annee)
        // Without a start time the label carries no "· when" part.
        if (depuis == null) return texte
        // Integer division truncates: 150 s gives "il y a 2 min", 7300 s gives 121 min, shown as
        // "il y a 2 h". A start time in the future gives a negative value, shown as "à l'instant".
        val minutes = (maintenant - depuis) / 60
        val quand = when {
            minutes < 1 -> "à l'instant"
            minutes < 60 -> "il y a $minutes min"
            else -> "il y a ${minutes / 60} h"
        }
        return "$texte · $quand"
    }

    /** Format accepté pour un id de page. */
    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")

}
