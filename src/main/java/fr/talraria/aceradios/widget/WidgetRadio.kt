/*
 * Renders a home-screen widget from the shared playback state and turns its buttons back into
 * playback commands. vues reads EtatLecture and the last station setting at the moment it is
 * called. onUpdate uses vues when the system asks for an update, and suivre collects the three
 * state flows so that every change rebuilds all placed widgets through mettreAJour. Button taps
 * come back as broadcasts to this same provider, whose onReceive hands them to LancerRadio.
 */
package fr.talraria.aceradios.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import fr.talraria.aceradios.MainActivity
import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.TexteWidget
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.LancerRadio
import fr.talraria.aceradios.radios
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Le widget d'écran d'accueil : la station écoutée, son titre en cours, lecture / pause et
 * favori suivant. Toucher le reste ouvre l'application.
 */
class WidgetRadio : AppWidgetProvider() {

    override fun onUpdate(c: Context, gestionnaire: AppWidgetManager, ids: IntArray) {
        gestionnaire.updateAppWidget(ids, vues(c))
    }

    override fun onReceive(c: Context, intent: Intent) {
        when (intent.action) {
            // The two custom actions are handled here and never passed on; every other action
            // reaches super, which still dispatches the system update to onUpdate.
            BASCULER -> LancerRadio.basculer(c)
            SUIVANT -> LancerRadio.favoriSuivant(c)
            else -> super.onReceive(c, intent)
        }
    }

    companion object {
        private const val BASCULER = "fr.talraria.aceradios.widget.BASCULER"
        private const val SUIVANT = "fr.talraria.aceradios.widget.SUIVANT"

        /** Tient le widget au pas de la lecture, tant que [portee] vit. */
        fun suivre(c: Context, portee: CoroutineScope) {
            // The collecting coroutine holds the application context rather than the caller's
            // context, so it can outlive an activity caller.
            val appli = c.applicationContext
            // combine emits only once all three flows have a value, then on each later change; the
            // values are ignored because vues reads the current ones itself.
            portee.launch {
                combine(EtatLecture.joue, EtatLecture.titre, appli.radios.reglages.derniere) { _, _, _ -> }
                    .collect { mettreAJour(appli) }
            }
        }

        private fun mettreAJour(c: Context) {
            val gestionnaire = AppWidgetManager.getInstance(c)
            val ids = gestionnaire.getAppWidgetIds(ComponentName(c, WidgetRadio::class.java))
            // Nothing is built when no widget of this provider is placed.
            if (ids.isNotEmpty()) gestionnaire.updateAppWidget(ids, vues(c))
        }

        private fun vues(c: Context): RemoteViews {
            val joue = EtatLecture.joue.value
            val derniere = c.radios.reglages.derniere.value
            return RemoteViews(c.packageName, R.layout.widget_radio).apply {
                setTextViewText(R.id.widget_station, TexteWidget.station(derniere?.nom))
                setTextViewText(
                    R.id.widget_detail,
                    TexteWidget.detail(joue, EtatLecture.titre.value?.titre, derniere != null),
                )
                setTextViewText(R.id.widget_basculer, if (joue) "⏸" else "▶")
                // Each button gets its own request code and action, so the two broadcast
                // PendingIntents stay distinct instead of one replacing the other under
                // FLAG_UPDATE_CURRENT.
                setOnClickPendingIntent(R.id.widget_basculer, ordre(c, BASCULER, 1))
                setOnClickPendingIntent(R.id.widget_suivant, ordre(c, SUIVANT, 2))
                setOnClickPendingIntent(
                    R.id.widget_station,
                    PendingIntent.getActivity(
                        c, 0, Intent(c, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            }
        }

        private fun ordre(c: Context, action: String, code: Int): PendingIntent = PendingIntent.getBroadcast(
            c, code, Intent(c, WidgetRadio::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
