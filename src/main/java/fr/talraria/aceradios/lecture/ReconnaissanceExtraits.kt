package fr.talraria.aceradios.lecture

import android.widget.Toast
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.ExtraitAudio
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.NettoyageCommun
import fr.talraria.aceradios.coeur.PolitiqueReconnaissance
import fr.talraria.aceradios.coeur.Reechantillonneur
import fr.talraria.aceradios.coeur.ReconnaisseurAudD
import fr.talraria.aceradios.coeur.ReconnaisseurBaseAce
import fr.talraria.aceradios.coeur.ResultatAudD
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.extraits.Extrait
import fr.talraria.aceradios.coeur.extraits.SuggestionExtrait
import fr.talraria.aceradios.coeur.extraits.TitreIdentifie
import fr.talraria.aceradios.coeur.extraits.Wav
import fr.talraria.aceradios.reseau.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.io.readBytes

/**
 * Reconnaissance différée d’extraits : empreintes locales, puis base acé, puis AudD
 * (clé utilisateur) tant que le plafond mensuel le permet, puis saisie libre. Les suggestions sont nettoyées et filtrées,
 * mais jamais inscrites d’elles-mêmes : l’utilisateur valide d’un toucher, ce qui (clé de code
 * connue) enrichit la table commune.
 */
class ReconnaissanceExtraits(private val app: RadiosApp) {

    private val _etats = MutableStateFlow<Map<String, EtatExtrait>>(emptyMap())
    val etats: StateFlow<Map<String, EtatExtrait>> = _etats.asStateFlow()

    private fun etat(id: String, e: EtatExtrait?) = _etats.update { m -> if (e == null) m - id else m + (id to e) }
    private fun nomStation(id: String) = app.catalogue.catalogue?.station(id)?.nom ?: id

    /**
     * Null when the file cannot be read or parsed, or is not 11025 Hz mono. The search then asks
     * the user to delete the extract.
     */
    private suspend fun son(e: Extrait) = withContext(Dispatchers.IO) {
        runCatching { Wav.lire(app.extraits.fichier(e).readBytes()) }.getOrNull()
            ?.takeIf { it.frequence == 11025 && it.canaux == 1 }?.echantillons
    }

    /** Recherche un titre pour l’extrait ; résultat dans [etats]. */
    suspend fun reconnaitre(e: Extrait) {
        // A search already running for this extract is not started a second time; the entry stays
        // marked as running until the result replaces it.
        if (_etats.value[e.id]?.enCours == true) return
        etat(e.id, EtatExtrait(true, "Recherche…"))
        // Any exception from the search becomes a finished error state, so the extract never stays
        // stuck as running.
        etat(e.id, runCatching { chercher(e) }.getOrElse { EtatExtrait(false, "Erreur pendant la recherche.") })
    }

    private suspend fun chercher(e: Extrait): EtatExtrait {
        val ss = son(e) ?: return EtatExtrait(false, "Extrait illisible : supprimez-le.")
        val station = nomStation(e.stationId)
        // The raw WAV bytes are sent as they are. The samples in ss are known to be 11025 Hz mono
        // from son, which is why those values are passed to the resampler.
        val audio = ExtraitAudio(withContext(Dispatchers.IO) { app.extraits.fichier(e).readBytes() }, "extrait.wav") {
            Reechantillonneur.mono8k(ss, 11025, 1)
        }
        val raisons = mutableListOf<String>()
        // 1. Empreintes locales calculées sur l'extrait, comparées par la reconnaissance locale.
        val empreintes = withContext(Dispatchers.Default) { audio.empreintes }
        // A local match returns at once, so neither the acé base nor AudD is queried.
        empreintes?.let { emp ->
            withContext(Dispatchers.IO) { runCatching { app.local.reconnaitre(emp) }.getOrNull() }
                ?.let { (t, _) -> return suggerer(e, listOf(SuggestionExtrait(t.artiste, t.titre, "ce téléphone"))) }
        }

        // 2. Base communautaire acé, si elle est disponible.
        if (app.baseAce.peutReconnaitre()) {
            when (val r = withContext(Dispatchers.IO) {
                ReconnaisseurBaseAce(app.baseAce::posterBloquant).reconnaitre(audio, station, e.stationId)
            }) {
                is ResultatAudD.Reconnu -> return suggerer(e, listOf(SuggestionExtrait(r.titre.artiste, r.titre.titre, "base acé")))
                is ResultatAudD.Publicite -> return EtatExtrait(false, "La base acé y reconnaît une publicité : supprimez l'extrait.")
                else -> raisons += "base acé : inconnu"
            }
        } else raisons += "base acé : " + (app.baseAce.motifIndisponible() ?: "indisponible")

        // 3. AudD si une clé est configurée et que le plafond mensuel n'est pas atteint.
        app.audd.actualiserCompte()
        val cle = app.audd.cle()
        if (cle != null) {
            val snap = app.audd.etat.value
            // The policy is rebuilt from the stored month and count on every call. The running
            // total lives only in app.audd between searches.
            val politique = PolitiqueReconnaissance(snap.plafond).apply { restaurer(snap.mois, snap.compte) }
            val maintenant = System.currentTimeMillis()
            // With no requests left this month, AudD is not called and the reason goes into the
            // final message.
            if (politique.restant(maintenant) <= 0) {
                raisons += "AudD : plafond mensuel atteint"
            } else {
                // The request is counted and saved before it is sent, so a failed or unknown
                // answer still uses one of the month's requests.
                politique.noter(maintenant, e.stationId)
                app.audd.noterCompteur(politique.mois, politique.compte)
                when (val r = withContext(Dispatchers.IO) {
                    ReconnaisseurAudD({ cle }, Http.USER_AGENT).reconnaitre(audio, station, e.stationId)
                }) {
                    is ResultatAudD.Reconnu -> return suggerer(e, listOf(SuggestionExtrait(r.titre.artiste, r.titre.titre, "AudD")))
                    is ResultatAudD.Erreur -> raisons += "AudD : ${r.message}"
                    else -> raisons += "AudD : inconnu"
                }
            }
        }
        // 4. Aucune piste : saisie libre.
        return EtatExtrait(false, "Titre non trouvé (${raisons.joinToString(" ; ")}). Saisissez-le si vous le connaissez.")
    }

    /** Nettoie et filtre les propositions (titre vide ou technique écarté), puis les note pour l’extrait. */
    private fun suggerer(e: Extrait, bruts: List<SuggestionExtrait>): EtatExtrait {
        val station = app.catalogue.catalogue?.station(e.stationId)?.nom ?: ""
        // A null from nettoyer drops that suggestion entirely.
        val propres = bruts.mapNotNull { s ->
            val nt = NettoyageCommun.nettoyer(s.artiste, s.titre, e.stationId, station) ?: return@mapNotNull null
            s.copy(artiste = nt.first, titre = nt.second)
        }
        val utiles = propres
            .filter { it.titre.isNotBlank() && !app.techniques.technique(e.stationId, it.artiste, it.titre, station) }
        // Nothing is stored when every suggestion was filtered out.
        if (utiles.isEmpty()) return EtatExtrait(false, "Aucun titre utilisable trouvé.")
        app.extraits.noterSuggestions(e.id, utiles)
        return EtatExtrait(false, if (utiles.size == 1) "Une suggestion : touchez-la pour valider." else "${utiles.size} suggestions : touchez la bonne pour valider.")
    }

    /**
     * Valide un titre (suggestion choisie ou saisie) : l’envoie à la table commune si le code est
     * connu et l’appareil relié à un compte, le publie comme titre courant ou l’inscrit dans
     * l’historique local, puis efface l’extrait.
     */
    suspend fun valider(e: Extrait, artiste: String, titre: String) {
        val station = app.catalogue.catalogue?.station(e.stationId)?.nom ?: ""
        // Typed titles pass the same cleaning and technical-title filter as suggestions.
        val nt = NettoyageCommun.nettoyer(artiste.trim(), titre.trim(), e.stationId, station)
            ?: run {
                etat(e.id, EtatExtrait(false, "Titre refusé (vide, publicité, nom de la station ou titre technique)."))
                return
            }
        val (art, tit) = nt
        if (app.techniques.technique(e.stationId, art, tit, station)) {
            etat(e.id, EtatExtrait(false, "Titre refusé (vide, publicité, nom de la station ou titre technique)."))
            return
        }
        // The running flag makes reconnaitre ignore this extract while the title is being sent.
        etat(e.id, EtatExtrait(true, "Envoi…"))
        val code = e.code
        val famille = e.famille
        var message = "Titre noté sur ce téléphone."
        if (code != null && famille != null) {
            if (app.codes.peutEnvoyer()) {
                val etatCode = runCatching {
                    app.codes.envoyer(famille, e.stationId, code, art, tit, "manuel", "proposer", true)
                }.getOrNull()
                // On refusal or failure nothing is recorded and the extract is kept, so validation
                // can be retried.
                if (etatCode == null) {
                    etat(e.id, EtatExtrait(false, "Envoi refusé ou impossible (une confirmation demande un appareil relié à un compte). Réessayez plus tard."))
                    return
                }
                message = "Merci : correspondance « ${etatCode.statut.replace('_', ' ')} »."
                // La correspondance est connue du serveur : les extraits de ce code n'ont plus d'utilité.
                withContext(Dispatchers.IO) { app.extraits.effacerPour(TitreIdentifie.Code(famille, code)) }
            } else {
                message = "Titre noté sur ce téléphone (appareil non relié à un compte : la table commune n'est pas modifiée)."
            }
        }
        // Enregistrement du titre pour la station.
        val titreRec = Titre(art, tit, e.debut)
        // Diffusion en cours : même code que celui joué, ou, sans code, extrait récent d'une
        // station jouée qui n'a pas de titre courant.
        val direct = if (code != null) EtatLecture.codeCourant.value == e.stationId to code
            else !(EtatLecture.titre.value?.stationId == e.stationId
                || !EtatLecture.joue.value
                || (System.currentTimeMillis() / 1000 - e.debut) >= 360L)
        // Titre de la diffusion en cours (code encore inconnu, le cas échéant) : publié comme
        // titre courant ; sinon inscrit dans l'historique.
        if (direct && (code == null || EtatLecture.codeInconnu.value == e.stationId to code)) {
            // Without a code, direct needs music playing, no current title for this station, and
            // an extract that started less than 360 s ago. For example, 300 s old counts as live,
            // 400 s goes to the history.
            EtatLecture.titreExterne.tryEmit(e.stationId to titreRec)
        } else {
            app.historique.noter(e.stationId, titreRec, Methode.RECONNU)
        }
        // The extract is erased only after the title has been recorded.
        withContext(Dispatchers.IO) { app.extraits.effacerPour(TitreIdentifie.Valide(e.id)) }
        // Removing the entry returns the extract to its idle state in etats.
        etat(e.id, null)
        withContext(Dispatchers.Main) { Toast.makeText(app, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Consulte la table commune pour les derniers extraits munis d'un code (au plus [max]) :
     * quand la correspondance est sûre, les extraits de ce code sont effacés.
     */
    suspend fun verifierCodes(max: Int = 20) {
        val avecCode = app.extraits.liste.value.filter { it.code != null && it.famille != null }
        // Only the last max entries in list order are checked, which limits the number of server
        // lookups.
        for (e in avecCode.takeLast(max)) {
            val famille = e.famille ?: continue
            val code = e.code ?: continue
            // A failed lookup skips this extract and the loop moves on to the next.
            val etatCode = runCatching { app.codes.consulter(famille, code) }.getOrNull() ?: continue
            // Matches that are not sure keep their extracts.
            if (!etatCode.sur) continue
            // Correspondance sûre : les extraits de ce code sont inutiles.
            withContext(Dispatchers.IO) { app.extraits.effacerPour(TitreIdentifie.Code(famille, code)) }
        }
    }
}
