package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.booleen
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.reel
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.pow

/**
 * Lit les analyses d'épisode publiées par le serveur. Un format ou une version
 * inconnue donne null.
 */
object LectureAnalyseEpisode {

    /** Niveau cible du correcteur local, en LUFS. */
    const val CIBLE_LUFS = -16.0

    const val FORMAT = 1L
    const val VERSION = 1.0

    fun lire(texte: String): AnalyseEpisode? = lireObjet(analyser(texte).objet())

    fun lireObjet(o: JsonObject?): AnalyseEpisode? {
        if (o == null) return null
        // The format is read from the primitive's text, so both 1 and "1" pass, but "1.0" does
        // not.
        if ((o["format"] as? JsonPrimitive)?.content?.toLongOrNull() != FORMAT) return null
        val analyse = o["analyse"].objet()
        // A missing version counts as 1.0. Only versions newer than VERSION are refused; older
        // ones are read.
        val version = analyse?.reel("version") ?: 1.0
        if (version > VERSION) return null

        // Malformed pubs are dropped, and the rest are sorted by start time before filtering.
        val pubs = o["pubs"].liste()
            ?.mapNotNull { lirePub(it) }
            ?.sortedBy { it.debutMs }
            .orEmpty()
        val validees = pubs.filter { it.origine != SOURCE_ABANDONNEE }

        // Aucune pub écartée : les bornes brutes restent valables, sans re-dérivation.
        val bornesContenu = when {
            // A bound of zero or less, or an absent one, becomes null.
            validees.size == pubs.size ->
                o.reel("debut_contenu_s")?.takeIf { it > 0 }?.let(::ms) to
                    o.reel("fin_contenu_s")?.takeIf { it > 0 }?.let(::ms)
            else -> BornesContenu.apresRetrait(
                pubs = pubs,
                retenues = validees,
                generique = generique(o),
                duree = o.reel("duree_s")?.let(::ms),
                debutBrut = o.reel("debut_contenu_s")?.takeIf { it > 0 }?.let(::ms),
                finBrute = o.reel("fin_contenu_s")?.takeIf { it > 0 }?.let(::ms),
            )
        }

        return AnalyseEpisode(
            etat = EtatAnalyse.de(analyse?.texte("etat")),
            pubs = validees,
            debutContenuMs = bornesContenu.first,
            finContenuMs = bornesContenu.second,
            sonieLufs = o.reel("sonie_lufs")?.takeIf { it < 0 && it > -70 },
            dureeMs = o.reel("duree_s")?.takeIf { it > 0 }?.let(::ms),
            signature = SignatureTrames.lire(o["trames"].objet()),
            tramesDisponibles = o["trames"].objet()?.let { signature ->
                signature.booleen("disponible") || signature["ancres"] != null
            } == true,
        )
    }

    /** Remplace la signature des trames par un simple marqueur de disponibilité, le reste intact. */
    fun sansSignature(texte: String): String {
        val o = analyser(texte).objet() ?: return texte
        val trames = o["trames"].objet() ?: return texte
        // The text comes back unchanged when it has no object, no frame block, or anchors already
        // removed.
        if (trames["ancres"] == null) return texte
        val propre = buildJsonObject {
            put("v", 1)
            put("disponible", true)
        }
        // Only the `trames` key is replaced; every other key is kept as parsed.
        return JsonObject(o + ("trames" to propre)).toString()
    }

    private fun lirePub(v: JsonElement): PlagePub? {
        val o = v.objet() ?: return null
        val debut = o.reel("debut_s")?.takeIf { it >= 0 } ?: return null
        // The end must be strictly after the start, so zero-length or reversed ranges are dropped.
        val fin = o.reel("fin_s")?.takeIf { it > debut } ?: return null
        return PlagePub(
            debutMs = ms(debut),
            finMs = ms(fin),
            source = SourcePub.SERVEUR,
            // Confiance bornée à [0, 1], nulle si absente.
            confiance = (o.reel("confiance") ?: 0.0).coerceIn(0.0, 1.0),
            origine = o.texte("source"),
        )
    }

    private fun generique(o: JsonObject): LongRange? {
        val g = o["generique"].objet() ?: return null
        val debut = g.reel("debut_s") ?: return null
        val fin = g.reel("fin_s")?.takeIf { it > debut } ?: return null
        return ms(debut)..ms(fin)
    }

    /**
     * Rounds to the nearest millisecond, e.g. 0.0016 s gives 2 ms.
     */
    private fun ms(s: Double): Long = Math.round(s * 1000)

    /**
     * Gain de lecture vers la cible : jamais d'amplification, et jamais
     * en dessous de 0,5.
     */
    fun volume(sonieLufs: Double?): Float {
        val lufs = sonieLufs ?: return 1f
        // Example: -10 LUFS gives -6 dB, about 0.50; -20 LUFS would give +4 dB, capped to 0 dB, so
        // 1.0; -8 LUFS gives about 0.40, raised to 0.5.
        val gainDb = (CIBLE_LUFS - lufs).coerceAtMost(0.0)
        return 10.0.pow(gainDb / 20.0).coerceIn(0.5, 1.0).toFloat()
    }

    /**
     * Null when skipping is off or playback is already at or past the content start.
     */
    fun departContenu(analyse: AnalyseEpisode?, sautActif: Boolean, positionMs: Long): Long? =
        analyse?.debutContenuMs?.takeIf { sautActif && it > positionMs }

    /** Origine des pubs écartées à la lecture. */
    const val SOURCE_ABANDONNEE = "repetition"
}
