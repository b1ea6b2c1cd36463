package fr.talraria.aceradios.liens

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import fr.talraria.aceradios.MainActivity

/**
 * Construit le choix des applis pour ouvrir un flux, en fusionnant deux recherches :
 * les applis qui gèrent le lien web du flux (ACTION_VIEW sur l'URL) et celles qui
 * déclarent le type de flux (ACTION_VIEW avec l'URL et type=application/rss+xml).
 * Ainsi une appli n'ayant déclaré que l'un des deux apparaît bien dans le choix.
 * L'app se retire d'elle-même du choix.
 */
object PasserLaMain {

    private const val TYPE_FLUX = "application/rss+xml"

    /** L'app elle-même, à retirer du choix. */
    internal fun composants(ctx: Context): Array<ComponentName> = arrayOf(
        ComponentName(ctx, OuvertureFlux::class.java),
        ComponentName(ctx, MainActivity::class.java)
    )

    /** Les applis susceptibles d'ouvrir [i], hors la nôtre. */
    private fun autres(ctx: Context, i: Intent): List<ResolveInfo> =
        ctx.packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
            .filter { it.activityInfo.packageName != ctx.packageName }

    /**
     * Ouvre le chooser ; retourne false s'il n'y a aucune autre appli.
     * [type] est l'éventuel type annoncé.
     */
    fun passer(ctx: Context, lien: String, type: String?): Boolean {
        val uri = Uri.parse(lien)
        val viaWeb = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // With no announced type, the RSS type is assumed so that feed readers are still queried.
        val viaType = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, type ?: TYPE_FLUX)
            .addCategory(Intent.CATEGORY_BROWSABLE)

        // Package plus class name identifies one activity, so an app found by both queries is
        // listed only once.
        fun cle(i: ResolveInfo) = "${i.activityInfo.packageName}/${i.activityInfo.name}"
        val viaWebCles = autres(ctx, viaWeb).map(::cle).toSet()

        // Les applis déclarant le type de flux et qui ne sont pas déjà couvertes par la voie web :
        // elles iraient directement dans les options de départ du chooser.
        val detaillees = autres(ctx, viaType)
            .filter { cle(it) !in viaWebCles }
            .map { Intent(viaType).setClassName(it.activityInfo.packageName, it.activityInfo.name) }

        // With no other app from either query, nothing is started and false is returned.
        val intentionPrincipale = when {
            viaWebCles.isEmpty() && detaillees.isEmpty() -> return false
            // Aucune appli pour le lien web : le chooser repose sur la voie par le type.
            viaWebCles.isEmpty() -> detaillees.first()
            else -> viaWeb
        }
        // When the first type-based intent becomes the main one, it is dropped here so it does not
        // appear twice.
        val options = if (viaWebCles.isEmpty()) detaillees.drop(1) else detaillees

        // Excluding this app's own components keeps it out of the chooser even if it matched one
        // of the queries.
        val chooser = Intent.createChooser(intentionPrincipale, null)
            .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, composants(ctx))
            .putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                options.toTypedArray()
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
        return true
    }
}
