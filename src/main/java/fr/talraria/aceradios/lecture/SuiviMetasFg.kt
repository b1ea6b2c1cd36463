package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.MetasFg
import fr.talraria.aceradios.coeur.ReconnexionSse
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.reseau.ClientMetasFg
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Suit en direct la diffusion d'une station Metacast FG. Orchestration côté client
 * d'[ClientMetasFg.evenements] et de [ReconnexionSse] ; le parsing pur du flux reste
 * dans [MetasFg].
 *
 * Chaque titre décodé est transmis en brut à [surTitre]. À chaque fin de flux (normale ou
 * en erreur), l'échec est compté dans [ReconnexionSse] ; lorsque celui-ci signale le repli,
 * [repli] est lancé s'il ne tourne pas déjà. Dès qu'un évènement arrive de nouveau, le
 * repli est annulé. L'appelant peut boucler ou temporiser dans [repli] pour le pas de repli.
 *
 * Annulation coopérative : l'annulation de la coroutine de l'appelant (changement de
 * station) stoppe à la fois l'attente entre tentatives et une connexion en cours — d'où le
 * test d'[isActive] avant de (re)collecter. La tâche de repli est une enfant de la portée
 * de la session.
 */
class SuiviMetasFg(
    private val idMds: String,
    private val nomStation: String,
) {
    suspend fun suivre(surTitre: suspend (Titre) -> Unit, repli: suspend () -> Unit) {
        coroutineScope {
            val sse = ReconnexionSse()
            var tacheRepli: Job? = null
            while (isActive) {
                try {
                    ClientMetasFg.evenements(idMds).collect { brut ->
                        sse.reussite()
                        tacheRepli?.cancel()
                        tacheRepli = null
                        // Epoch seconds; events that yield no title are skipped.
                        MetasFg.titre(brut, idMds, nomStation, System.currentTimeMillis() / 1000)?.let {
                            surTitre(it)
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrow so that cancelling the caller (a station change) ends the loop;
                    // otherwise the Exception catch below would swallow it and keep reconnecting.
                    throw e
                } catch (e: Exception) {
                    // Échec de connexion : on temporise avant de réessayer
                }
                // Reached after both a normal end of stream and an error, so each one counts as a
                // failure; the returned step is in seconds.
                val pas = sse.echec()
                // The `!= true` check also covers null, so the fallback starts once and is not
                // duplicated while it runs.
                if (sse.repli && tacheRepli?.isActive != true) {
                    tacheRepli = launch { repli() }
                }
                delay(pas * 1_000L)
            }
        }
    }
}
