package fr.talraria.aceradios.coeur

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.text.Charsets

/**
 * Le suivi des morceaux de la famille NRJ audio (NRJ, Chérie, Nostalgie, Rire & Chansons).
 * On lit la playlist de son API web, et on se recale sur elle par le code de chaque morceau
 * entendu (ou, à défaut, par un décalage par défaut).
 *
 * La playlist est un objet JSON portant `update_tm` et la liste `itms` des morceaux, chacun avec
 * son `type`.
 */
object NrjAudio {

    /** Durée pendant laquelle un morceau fini reste gardé. */
    const val GARDE_MS = 10 * 60 * 1000L

    /** Attente conseillée avant la prochaine lecture (bornée dans [MIN_S]..[MAX_S]). */
    const val MIN_S = 15L
    const val MAX_S = 300L

    /** Réserve ajoutée après la fin du morceau en cours. */
    const val MARGE_S = 3L

    /** Attente quand aucun morceau n'est en cours. */
    const val SANS_MORCEAU_S = 60L

    /** Décalage diffusion→API par défaut (secondes), tant qu'aucun n'est mesuré. */
    const val DECALAGE_DEFAUT_S = 14L

    /** Décalage maximal admis (secondes) : au-delà, aucun morceau entendu n'est donné. */
    const val DECALAGE_MAX_S = 30L

    /** Identifiants de station de la forme `nrjg-<réseau>-<id_wr>`. */
    private val STATION = Regex("^nrjg-(nrj|cherie|nostalgie|rire)-([0-9]{1,6})$")

    private val CODE = Regex("")

    private val ESPACES = Regex("")

    private val TYPES = setOf("SONG", "SINGLE")

    /** Mots mis en minuscules quand ce n'est pas le premier mot du texte. */
    private val PETITS = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", ""
    )

    /** Mots laissés tels quels par [casse]. */
    private val SIGLES = setOf("", "", "", "", "", "", "", "", "", "")

    /** Si [stationId] désigne une station à morceaux, son réseau et l'URL de sa playlist. */
    fun cible(stationId: String): CibleNrj? {
        val match = STATION.matchEntire(stationId) ?: return null
        val id = match.groupValues[2].toInt().takeIf { it > 0 } ?: return null
        return CibleNrj(
            id = id,
            marque = match.groupValues[1],
            url = "https://players.nrjaudio.fm/wr_api/live/fr?act=get_plist&id_wr=$id"
        )
    }

    /**
     * Décode les octets en UTF-8 ; s'ils n'y sont pas valides, repli sur ISO-8859-1
     * (octet → caractère, sans perte).
     */
    fun decoder(octets: ByteArray): String = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(octets)).toString()
    } catch (e: CharacterCodingException) {
        String(octets, Charsets.ISO_8859_1)
    }

    /**
     * Lit une playlist. Renvoie les morceaux, ou `null` si elle est illisible (JSON cassé, `update_tm`
     * ou `itms` absent). Ne garde que les morceaux exploitables : type connu (SONG/SINGLE), durée
     * positive, artiste présent et début connu.
     */
    fun lire(texte: String): List<MorceauNrj>? {
        val racine = objet(analyser(texte)) ?: return null
        val majCollecte = entier(racine, "update_tm") ?: return null
        val itms = liste(racine["itms"]) ?: return null
        return itms.mapNotNull { element ->
            val item = objet(element) ?: return@mapNotNull null
            val type = texte(item, "type")
            val duree = entier(item, "") ?: 0L
            val artiste = nettoyer(texte(item, ""))
            if (type !in TYPES || duree <= 0L || artiste.isEmpty()) return@mapNotNull null
            // Le début est relatif à l'heure de mise à jour de la playlist.
            val debut = entier(item, "")?.plus(majCollecte * 1000L) ?: return@mapNotNull null
            MorceauNrj(
                debutMs = debut,
                finMs = debut + duree,
                artiste = casse(artiste),
                titre = casse(nettoyer(texte(item, ""))),
                code = ESPACES.replace(texte(item, "") ?: "", "").takeIf(CODE::matches)
                    .orEmpty(),
                type = type!!
            )
        }
    }

    /**
     * Débruite un champ de la playlist : décode les entités HTML, normalise en forme composée (NFC),
     * aplatit les blancs et rogne les bords.
     */
    private fun nettoyer(texte: String?): String {
        val decode = Html.decoder(texte.orEmpty())
        return Normalizer.normalize(decode, Normalizer.Form.NFC)
            .replace(ESPACES, " ")
            .trim()
    }

    /**
     * Remet en casse titre un texte entièrement en majuscules ; un texte qui a déjà une minuscule
     * (ou aucune lettre) est rendu tel quel. Les mots contenant un chiffre ou l'un de `/.&` restent
     * inchangés.
     */
    fun casse(t: String): String {
        if (t.none { it.isLetter() } || t.any { it.isLowerCase() }) return t
        return t.split(*charArrayOf()).mapIndexed { i, mot ->
            val nu = mot.trim(*charArrayOf())
            when {
                mot.any { it.isDigit() || it in "/.&" } -> mot
                nu in SIGLES -> mot
                i > 0 && nu.lowercase(Locale.ROOT) in PETITS -> mot.lowercase(Locale.ROOT)
                else -> buildString {
                    // Majuscule à la première lettre, et de nouveau après un séparateur.
                    var debut = true
                    for (c in mot) {
                        append(if (debut && c.isLetter()) c.uppercaseChar() else c.lowercaseChar())
                        debut = c in "" || (debut && !c.isLetter())
                    }
                }
            }
        }.joinToString(" ")
    }

    /** Clé de comparaison d'un code de morceau : sa forme connue de [CodesTitres], sinon le code tel quel. */
    fun cle(code: String): String =
        CodesTitres.code(code) ?: code

    /** Le morceau en cours à [tMs] (aligné sur l'API web), ou `null` si aucun. */
    fun enCours(m: List<MorceauNrj>, tMs: Long): MorceauNrj? =
        m.firstOrNull { tMs >= it.debutMs && tMs < it.finMs }

    /**
     * Le morceau réellement diffusé sur la radio à l'instant [tMs] : on ramène l'heure corrigée du
     * décalage [mesure] ([DECALAGE_DEFAUT_S] à défaut). PUR et portable.
     */
    fun entendu(m: List<MorceauNrj>, tMs: Long, mesure: DecalageNrj?): EntenduNrj? {
        val decalageS = mesure?.s ?: DECALAGE_DEFAUT_S
        if (abs(decalageS) > DECALAGE_MAX_S) return null
        return enCours(m, tMs - decalageS * 1000)
            ?.let { EntenduNrj(it, mesure == null) }
    }

    /**
     * Le décalage entre diffusion et API, tiré du premier relevé dont le code se retrouve dans la
     * playlist : l'instant du relevé − le début du même morceau en playlist (en s). PUR et portable.
     * null = aucun relevé reconnu.
     */
    fun decalage(m: List<MorceauNrj>, releves: List<ReleveCodeNrj>): DecalageNrj? {
        for (releve in releves) {
            val visuel = cle(ESPACES.replace(releve.code, ""))
            val api = m.firstOrNull { it.code.isNotEmpty() && cle(it.code) == visuel }
                ?: continue
            return DecalageNrj(((releve.tMs - api.debutMs) / 1000.0).roundToLong(), true)
        }
        return null
    }

    /**
     * Délai avant la prochaine lecture : juste après la fin du morceau en cours, borné à
     * [MIN_S].. [MAX_S]. [SANS_MORCEAU_S] quand rien ne court.
     */
    fun prochaineS(m: List<MorceauNrj>, tMs: Long): Long {
        val courant = enCours(m, tMs) ?: return SANS_MORCEAU_S
        val attente = (courant.finMs - tMs) / 1000.0 + MARGE_S
        return attente.roundToLong().coerceIn(MIN_S, MAX_S)
    }

    /**
     * Fusionne les morceaux déjà connus avec une nouvelle playlist collectée. Un ancien morceau
     * est retiré quand un nouveau a le même départ (à 5 s près) et le même titre. On purge aussi
     * ce qui a fini depuis plus de [GARDE_MS].
     */
    fun fusionner(
        anciens: List<MorceauNrj>,
        nouveaux: List<MorceauNrj>,
        tMs: Long
    ): List<MorceauNrj> = (anciens
        .filter { it.finMs >= tMs - GARDE_MS }
        .filter { ancien -> nouveaux.none { meme(ancien, it) } }
            + nouveaux).sortedBy { it.debutMs }

    private fun meme(a: MorceauNrj, b: MorceauNrj): Boolean =
        abs(a.debutMs - b.debutMs) < 5_000 && a.titre.equals(b.titre, ignoreCase = true)
}
