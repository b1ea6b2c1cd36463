package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * File des remontées d'identifications à envoyer, persistable via [serialiser]
 * et [charger].
 *
 * File **bornée** : on DÉBORDE la plus vieille plutôt que de grossir sans fin
 * (`ArrayDeque` + éviction en tête).
 *
 * La capacité, la péremption et la borne de réessais sont des constantes NOMMÉES.
 */
class FileRemontee(capacite: Int = CAPACITE) {

    /**
     * A zero or negative capacity still keeps one entry.
     */
    private val capacite = capacite.coerceAtLeast(1)

    private val elements = ArrayDeque<Remontee>()
    private var prochain = 1L

    val taille: Int
        get() = elements.size

    /** Copie du plus ancien au plus récent. */
    fun contenu(): List<Remontee> = elements.toList()

    /**
     * Enfile jusqu'à 5 titres (un début manquant vaut [maintenant]).
     * Retourne la remontée créée, ou null si la liste est vide ou si elle ferait
     * DOUBLON (même clé que le premier titre de la dernière remontée de la station).
     */
    fun ajouter(station: String, methode: Methode, titres: List<Titre>, maintenant: Long): Remontee? {
        val remontes = titres.take(5).map {
            TitreRemonte(it.artiste, it.titre, it.debut ?: maintenant, it.fin, it.pochette)
        }
        // This check comes before numbering, so a rejected add uses up no numero.
        if (remontes.isEmpty()) return null
        val derniere = elements.lastOrNull { it.station == station }
        // Only the latest entry of the same station is checked, and only its first title, so an
        // older repeat or one already evicted is accepted again.
        if (derniere != null && cle(derniere.titres.first()) == cle(remontes.first())) {
            return null   // doublon : la file ne grossit pas
        }
        val remontee = Remontee(
            numero = prochain++,
            station = station,
            methode = methode.code,
            titres = remontes,
            creeLe = maintenant,
        )
        elements.addLast(remontee)
        // Éviction en TÊTE : on déborde la plus vieille.
        while (elements.size > capacite) elements.removeFirst()
        return remontee
    }

    /** Clé de doublon : artiste/titre normalisés, suivis de `#code` s'il y a un code. */
    private fun cle(t: TitreRemonte) = Normalisation.cleTitre(t.artiste, t.titre) + (t.code?.let { "#$it" } ?: "")

    /**
     * Enfile un titre portant un [code] ; artiste et titre vides si [titre] est absent.
     * Retourne null si elle ferait doublon avec la dernière remontée de la station.
     */
    fun ajouterCode(station: String, methode: Methode, code: String, titre: Titre?, debut: Long, maintenant: Long): Remontee? {
        val remonte = TitreRemonte(
            artiste = titre?.artiste ?: "",
            titre = titre?.titre ?: "",
            debut = debut,
            fin = titre?.fin,
            pochette = titre?.pochette,
            code = code,
        )
        val derniere = elements.lastOrNull { it.station == station }
        // The key carries the code, so the same artist and title under a different code is not a
        // duplicate.
        if (derniere != null && cle(derniere.titres.first()) == cle(remonte)) return null
        val remontee = Remontee(
            numero = prochain++,
            station = station,
            methode = methode.code,
            titres = listOf(remonte),
            creeLe = maintenant,
        )
        elements.addLast(remontee)
        while (elements.size > capacite) elements.removeFirst()
        return remontee
    }

    /** Élague les remontées périmées ou à bout de réessais ; retourne combien. */
    fun purger(maintenant: Long): Int {
        val avant = elements.size
        // The age test is strict, so an entry exactly PEREMPTION (21,600) old is kept. An entry
        // that has reached ESSAIS_MAX retries is dropped at the next purge.
        elements.removeAll { maintenant - it.creeLe > PEREMPTION || it.essais >= ESSAIS_MAX }
        return avant - elements.size
    }

    /** Jusqu'à [n] plus vieilles remontées. */
    fun prochaines(n: Int = 10): List<Remontee> = elements.take(n)

    /**
     * Applique le verdict d'un envoi (cf. [suite]) : retrait, suspension
     * ou réessai compté.
     */
    fun traiter(numero: Long, suite: Suite) {
        val idx = elements.indexOfFirst { it.numero == numero }
        // An unknown numero, for example one already evicted or purged, is ignored.
        if (idx < 0) return
        when (suite) {
            Suite.RETIREE -> elements.removeAt(idx)
            Suite.SUSPENDRE -> Unit   // on garde la remontée telle quelle
            Suite.REESSAYER -> elements[idx] = elements[idx].copy(essais = elements[idx].essais + 1)
        }
    }

    /** L'état persisté : `{prochain, remontees}`. */
    fun serialiser(): String = getJson().encodeToString(Etat.serializer(), Etat(prochain, elements.toList()))

    @Serializable
    private data class Etat(val prochain: Long, val remontees: List<Remontee>)

    companion object {
        /** Nombre maximal de remontées gardées dans la file. */
        const val CAPACITE = 200

        /** Âge maximal d'une remontée avant purge. */
        const val PEREMPTION = 6 * 3_600L

        /** Réessais max par remontée avant abandon. */
        const val ESSAIS_MAX = 20

        /** Recharge une file (null, vide ou corrompu → file vide). */
        fun charger(texte: String?, capacite: Int = CAPACITE): FileRemontee {
            val file = FileRemontee(capacite)
            if (texte.isNullOrBlank()) return file
            // Any decoding failure yields an empty file whose counter restarts at 1.
            val etat = runCatching { getJson().decodeFromString(Etat.serializer(), texte) }.getOrElse { return file }
            // Keeps the newest entries when the saved state holds more than this file's capacity.
            etat.remontees.takeLast(file.capacite).forEach { file.elements.addLast(it) }
            // Le compteur ne repart jamais sous un numéro déjà émis.
            file.prochain = maxOf(etat.prochain, (etat.remontees.maxOfOrNull { it.numero } ?: 0L) + 1L)
            return file
        }

        /**
         * Le verdict par code HTTP :
         *  - 2xx → on retire ;
         *  - 401/403 → on suspend ;
         *  - 0/408/429/5xx → réessai ;
         *  - autre → on retire.
         */
        fun suite(code: Int): Suite = when (code) {
            in 200..299 -> Suite.RETIREE
            401, 403 -> Suite.SUSPENDRE
            // 408 and 429 must be listed here, because the else branch retires every code below
            // 500. Code 0 is also retried.
            0, 408, 429 -> Suite.REESSAYER
            else -> if (code >= 500) Suite.REESSAYER else Suite.RETIREE
        }
    }
}
