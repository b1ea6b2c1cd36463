package fr.talraria.aceradios.coeur

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Interruptions d'un flux audio identifiées comme des pauses publicitaires. */
object Publicites {
    const val DUREE_SIGNALEMENT_S = 10

    /** Durée retenue pour une pub dont la fin n'est pas annoncée. */
    const val DUREE_SANS_FIN_MS = 90_000L

    const val EXTRAIT_S = 8

    const val INTERVALLE_COMPARAISON_MS = 20_000L

    /** Délai avant de relire la liste des pubs connues. */
    const val RELIRE_LISTE_MS = 21_600_000L

    /** Volume appliqué pendant une pub. */
    const val VOLUME_BAISSE = 0.178f

    const val CHEMIN = "/api/v1/publicites.php"

    /** `StreamTitle` qui n'est pas un titre de musique mais le nom de l'interruption. */
    private val TITRE_PUB = Regex(
        """^(ad|ads|pub|pubs|publicit[ée]s?|advertisement|advert|spot|spot pub(licitaire)?|pause|pause pub(licitaire)?|page de pub(licit[ée])?)$""",
        RegexOption.IGNORE_CASE,
    )

    fun titreDePub(t: String?): Boolean = t != null && TITRE_PUB.matches(t.trim())

    /** `insertionType` d'une insertion publicitaire dans la métadonnée brute. */
    private val INSERTION = Regex("""insertionType\s*=\s*'(preroll|midroll|postroll)'""", RegexOption.IGNORE_CASE)

    /**
     * [streamTitle] est le titre déjà extrait, sinon il est relu dans [brut], la métadonnée ICY brute.
     * Début de pub, fin de pub quand un vrai titre est reconnu, ou null.
     */
    fun icy(
        streamTitle: String?,
        brut: String?,
        nomStation: String,
    ): SignalPub? {
        val titre = streamTitle ?: brut?.let { AnalyseIcy.streamTitle(it) }
        val lu = titre?.trim()?.takeIf { it.isNotEmpty() }
        val enPub =
            AnalyseIcy.estPublicite(brut) ||
                brut?.let { INSERTION.containsMatchIn(it) } == true ||
                titreDePub(titre) ||
                (lu != null && Nettoyage.estPub(lu))
        return when {
            enPub -> SignalPub.Debut(PubIcy.dureeMs(brut))
            titre != null && AnalyseIcy.titre(titre, brut, nomStation) != null -> SignalPub.Fin
            else -> null // titre absent ou non reconnu
        }
    }

    /** Vrai quand une trame ID3 annonce une pub. */
    fun id3(trames: List<TrameId3>): Boolean =
        trames.any { t ->
            (t.id == "" && t.description?.equals("adContext", ignoreCase = true) == true && t.valeur.isNotBlank()) ||
                (t.id == "" && titreDePub(t.valeur))
        }

    /** [enPub] ; [dureeMs] connue quand la liste l'indique, sinon null. */
    data class CueHls(
        val enPub: Boolean,
        val dureeMs: Long?,
    )

    private val CUE_OUT = Regex("""^#EXT-X-CUE-OUT(?::(?:DURATION=)?([0-9.]+))?""", RegexOption.IGNORE_CASE)
    private val DATERANGE_DUREE =
        Regex("""(?:PLANNED-)?DURATION=([0-9.]+)""", RegexOption.IGNORE_CASE)

    /** Marqueurs de pause publicitaire d'une liste HLS ; null quand la liste n'en contient pas. */
    fun cueHls(tags: List<String>): CueHls? {
        var resultat: CueHls? = null
        for (ligne in tags) {
            val tag = ligne.trim()
            when {
                tag.startsWith("", ignoreCase = true) ->
                    resultat = CueHls(enPub = false, dureeMs = null)
                tag.startsWith("", ignoreCase = true) -> {
                    resultat = resultat ?: CueHls(enPub = true, dureeMs = null)
                }
                tag.startsWith("", ignoreCase = true) -> {
                    val duree = CUE_OUT.find(tag)?.groupValues?.get(1)?.toDoubleOrNull()?.let { (it * 1000).toLong() }
                    resultat = CueHls(enPub = true, dureeMs = duree)
                }
                tag.startsWith("#EXT-X-DATERANGE", ignoreCase = true) && tag.contains("SCTE35-OUT", ignoreCase = true) -> {
                    val duree = DATERANGE_DUREE.find(tag)?.groupValues?.get(1)?.toDoubleOrNull()?.let { (it * 1000).toLong() }
                    resultat = CueHls(enPub = true, dureeMs = duree)
                }
                tag.startsWith("#EXT-X-DATERANGE", ignoreCase = true) && tag.contains("SCTE35-IN", ignoreCase = true) ->
                    resultat = CueHls(enPub = false, dureeMs = null)
            }
        }
        return resultat
    }

    /** Décode des empreintes en Base64 : un entier puis un court par empreinte, six octets chacune. */
    fun decoder(b64: String): List<Empreinte> {
        val octets = runCatching { Base64.getDecoder().decode(b64) }.getOrNull() ?: return emptyList()
        if (octets.size % 6 != 0) return emptyList() // refusé net plutôt que lu à moitié faux
        val tampon = ByteBuffer.wrap(octets)
        return List(octets.size / 6) { Empreinte(tampon.getInt(), tampon.getShort().toInt() and 0xFFFF) }
    }

    /** Si le son capturé est une pub déjà connue, dire laquelle et à quelle position elle en est. */
    fun reconnaitre(
        requete: List<Empreinte>,
        pubs: List<PubConnue>,
    ): Pair<PubConnue, Int>? {
        if (requete.size < 20 || pubs.isEmpty()) return null
        val index = HashMap<Int, MutableList<Pair<Long, Int>>>()
        for (p in pubs) for (e in p.empreintes) index.getOrPut(e.hash) { mutableListOf() }.add(p.id to e.decalage)
        val meilleure =
            CorrespondanceEmpreintes
                .scorer(requete) { h -> index[h.toInt()] ?: emptyList() }
                .maxByOrNull { it.value.score }
                ?.takeIf { it.value.score >= 25 }
                ?: return null
        val (id, score) = meilleure
        val pub = pubs.first { it.id == id }
        val delta = score.delta
        return pub to (CorrespondanceEmpreintes.position(0, delta) ?: 0).coerceAtLeast(0)
    }

    // ---- Signalement ----

    fun corpsSignalement(
        station: String,
        dureeS: Int,
        e: List<Empreinte>,
    ): String =
        buildJsonObject {
            put("", 1)
            put("algo", 1)
            put("station", station)
            put("duree", dureeS.coerceIn(3, 30))
            put("empreintes", Empreintes.encoder(e.take(2000)))
        }.toString()

    fun lireSignalement(
        code: Int,
        texte: String,
    ): ResultatSignalementPub {
        val o = runCatching { Json.parseToJsonElement(texte) as? JsonObject }.getOrNull()
        return when {
            code == 201 && lireLong(o, "publicite") != null ->
                ResultatSignalementPub.Enregistre(
                    lireLong(o, "publicite")!!,
                    (o?.get("validee") as? JsonPrimitive)?.booleanOrNull == true,
                    lireLong(o, "signalements")?.toInt() ?: 1,
                )
            code == 200 ->
                ResultatSignalementPub.DejaConnue(lireLong(o, "publicite"), lireChaine(o, "raison") ?: "deja_connue")
            code == 409 -> ResultatSignalementPub.MorceauConnu
            else ->
                ResultatSignalementPub.Erreur(
                    code,
                    when (code) {
                        400 -> "Extrait refusé (${lireChaine(o, "erreur") ?: "schema"})."
                        404 -> "Station inconnue du site."
                        401, 403 -> "Appareil non autorisé à signaler (droit titres ou reconnaitre)."
                        429 -> "Trop de signalements : réessayez plus tard."
                        else -> "Site indisponible ($code)."
                    },
                )
        }
    }

    private fun lireChaine(
        o: JsonObject?,
        cle: String,
    ): String? = (o?.get(cle) as? JsonPrimitive)?.contentOrNull

    private fun lireLong(
        o: JsonObject?,
        cle: String,
    ): Long? = (o?.get(cle) as? JsonPrimitive)?.longOrNull

    // ---- Contestation ----

    fun corpsContester(id: Long): String =
        buildJsonObject {
            put("", 1)
            put("publicite", id)
        }.toString()

    /** `true` quand la pub a été retirée ; null si la réponse n'est pas exploitable. */
    fun lireContester(
        code: Int,
        texte: String,
    ): Boolean? {
        if (code != 200) return null
        val o = runCatching { Json.parseToJsonElement(texte) as? JsonObject }.getOrNull() ?: return null
        return (o["retiree"] as? JsonPrimitive)?.booleanOrNull == true
    }

    // ---- Liste publique ----

    fun urlListe(
        base: String,
        station: String,
        depuis: Long,
    ): String =
        "${base.trimEnd(*charArrayOf())}$CHEMIN?station=${URLEncoder.encode(station, "UTF-8")}&depuis=$depuis"

    fun lireListe(texte: String): ListePubs? {
        val o = runCatching { Json.parseToJsonElement(texte) as? JsonObject }.getOrNull() ?: return null
        val station = (o["station"] as? JsonPrimitive)?.contentOrNull ?: return null
        val jusqua = (o["jusqua"] as? JsonPrimitive)?.longOrNull ?: return null
        val pubs =
            ((o["publicites"] as? JsonArray) ?: emptyList()).mapNotNull { el ->
                val p = el as? JsonObject ?: return@mapNotNull null
                val id = (p[""] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
                val e = decoder((p["empreintes"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null)
                if (e.isEmpty()) return@mapNotNull null
                PubConnue(
                    id,
                    ((p["duree"] as? JsonPrimitive)?.longOrNull ?: 0L).toInt(),
                    e,
                    (p[""] as? JsonPrimitive)?.longOrNull ?: 0L,
                )
            }
        val retirees = ((o["retirees"] as? JsonArray) ?: emptyList()).mapNotNull { (it as? JsonPrimitive)?.longOrNull }
        return ListePubs(station, jusqua, pubs, retirees)
    }

    /** Fusion d'une page de liste dans le cache partagé, retraits appliqués. */
    fun fusionner(
        cache: List<PubConnue>,
        liste: ListePubs,
    ): List<PubConnue> =
        (cache.associateBy { it.id } + liste.pubs.associateBy { it.id } - liste.retirees.toSet()).values.toList()

    // ---- Bandeau ----

    /** Temps restant à la pub, en ms. */
    fun resteMs(
        dureeS: Int,
        positionS: Int,
        debutCaptureMs: Long,
        maintenantMs: Long,
    ): Long = dureeS * 1000L - positionS * 1000L - (maintenantMs - debutCaptureMs)
}
