package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * File des problemes signales.
 *
 * Dedoublonnee par [ProblemeSignale.cle], bornee a [MAX] entrees en
 * retirant d'abord les plus anciennes deja envoyees.
 */
object FileProblemes {

    const val MAX = 60

    fun ajouter(liste: List<ProblemeSignale>, p: ProblemeSignale, max: Int = MAX): List<ProblemeSignale> {
        // Re-adding an existing key moves it to the end and marks it as not sent.
        var resultat = liste.filter { it.cle != p.cle } + p.copy(envoye = false)
        while (resultat.size > max) {
            // Evict the oldest entry already sent; if none has been sent, the oldest pending one
            // goes.
            val retirable = resultat.firstOrNull { it.envoye } ?: resultat.first()
            resultat = resultat - retirable
        }
        return resultat
    }

    fun trouver(liste: List<ProblemeSignale>, cle: String): ProblemeSignale? =
        liste.firstOrNull { it.cle == cle }

    fun marquerEnvoye(liste: List<ProblemeSignale>, cle: String): List<ProblemeSignale> =
        liste.map { if (it.cle == cle) it.copy(envoye = true) else it }

    fun retirer(liste: List<ProblemeSignale>, cle: String): List<ProblemeSignale> =
        liste.filterNot { it.cle == cle }

    /** File d'envoi : ce qu'il reste a emettre, dans l'ordre d'ajout. */
    fun enAttente(liste: List<ProblemeSignale>): List<ProblemeSignale> =
        liste.filterNot { it.envoye }

    /**
     * Short keys; empty texte and null episode or erreur are omitted.
     */
    fun versJson(liste: List<ProblemeSignale>): String = JsonArray(buildList {
        for (p in liste) add(buildJsonObject {
            put("c", p.cible.code)
            put("e", p.emission)
            p.episode?.let { put("x", it) }
            put("m", p.motif)
            if (p.texte.isNotEmpty()) put("t", p.texte)
            put("s", p.envoye)
            put("d", p.le)
            p.erreur?.let { put("r", it) }
        })
    }).toString()

    /**
     * Valide chaque entree (cible connue, champs requis presents, erreur
     * reconnue, signalement envoyable) et retire les doublons de cle (le
     * dernier gagne, avec son etat d'envoi), puis re-borne. Un texte absent ou
     * qui n'est pas une liste donne une file vide.
     */
    fun depuisJson(texte: String?, max: Int = MAX): List<ProblemeSignale> {
        // A root that is not a JSON array yields an empty list.
        val racine = texte?.let { analyser(it) }?.liste() ?: return emptyList()
        // Entries are rebuilt in file order, so a later duplicate key replaces an earlier one.
        val lues = racine.mapNotNull { el ->
            val o = el.objet() ?: return@mapNotNull null
            val cible = CibleProbleme.entries.firstOrNull { it.code == o.texte("c") }
            val emission = o.texte("e")
            val motif = o.texte("m")
            // Unknown target code or missing emission/motif drops the entry.
            if (cible == null || emission == null || motif == null) return@mapNotNull null
            ProblemeSignale(
                cible = cible,
                emission = emission,
                episode = o.texte("x"),
                motif = motif,
                texte = o.texte("t").orEmpty(),
                envoye = o.texte("s") == "true",
                le = o.entier("d") ?: 0L,
                erreur = o.texte("r")?.takeIf { ErreurLecteur.valide(it) },
            ).takeIf { SignalerProbleme.envoyable(it) }
        }
        // ajouter() remet "envoye" a false : l'entree lue est ensuite restituee
        // telle quelle pour conserver son etat d'envoi.
        return lues.fold(emptyList()) { acc, p -> ajouter(acc, p, max).map { if (it.cle == p.cle) p else it } }
    }
}
