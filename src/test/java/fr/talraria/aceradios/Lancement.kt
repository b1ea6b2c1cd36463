/*
 * Starts the full app once under Robolectric with native graphics and saves what it shows. System
 * properties choose the onboarding state, the launch intent, an optional station and how long to
 * wait. Setup follows LanceurApp's order: preference files first, then the application, then the
 * bound playback service, then the activity. After the wait, every shown window is drawn onto one
 * bitmap at its computed place, and the result is written as a PNG together with a text dump of
 * the visible texts.
 */
package fr.talraria.aceradios

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Le démarrage de l'app, sous Robolectric : ce n'est pas un test (surefire ne le lance que par
 * `-Dtest=Lancement`, voir le README). Le remplaçant du site (stubs/) tourne, le réglage `base`
 * y pointe avant que RadiosApp.onCreate le lise (et, sauf `demarrage` autre que `fait`, les
 * questions du premier lancement sont répondues), puis MainActivity s'ouvre avec l'intent des
 * propriétés `ecran` (avec `station`), `lien` ou `texte` ; après `attente` secondes (8 par défaut), la fenêtre
 * est écrite en PNG, et les textes à l'écran en texte, sous target/demarrage/.
 */
@RunWith(LanceurApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Lancement {
    @Test
    fun lancer() {
        val base = LanceurApp.pointerSite()
        // Par défaut, l'app démarre comme chez qui a déjà répondu aux questions du premier lancement.
        if (System.getProperty("demarrage", "fait") == "fait") LanceurApp.demarrageFait()

        val intent = Intent(Intent.ACTION_MAIN)
        val ecran = System.getProperty("ecran")
        // The extra key carries the package prefix, for example "fr.talraria.aceradios.ECRAN";
        // "lien" and "texte" each overwrite the action, so when both are given the later SEND
        // action is the one kept.
        ecran?.let { intent.putExtra("$PAQUET.ECRAN", it) }
        System.getProperty("lien")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getProperty("texte")?.let { intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName("$PAQUET.MainActivity") as Class<Activity>
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        LanceurApp.brancherLecture(app)
        // L'extra « lecture » est celui de la notification de lecture, qui n'existe que quand une
        // station joue : l'app s'ouvre, une station (`station`, sinon la première) est lancée, puis
        // l'intent de la notification arrive à l'activité.
        val notification = ecran == "lecture"
        // For the notification case the activity first starts with a plain MAIN intent; the
        // prepared intent arrives later through newIntent, after a station has begun playing.
        val controleur = Robolectric.buildActivity(classe, if (notification) Intent(Intent.ACTION_MAIN) else intent).setup()
        if (notification) {
            LanceurApp.ecouter(app, System.getProperty("station"))
            controleur.newIntent(intent)
        }
        val activite = controleur.get()

        // The property is in seconds and defaults to 8, so -Dattente=3 waits 3000 ms; a
        // non-numeric value makes toLong throw.
        LanceurApp.laisserFiler((System.getProperty("attente")?.toLong() ?: 8) * 1000)

        val dossier = File("target/demarrage").absoluteFile.apply { mkdirs() }
        // Chaque fenêtre (l'activité, puis ses dialogues) est dessinée à sa place, dans l'ordre.
        val fenetres = LanceurApp.fenetres()
        val fond = activite.window.decorView
        // The bitmap takes the decor view's size, so every window is clipped to the activity's
        // area.
        val image = Bitmap.createBitmap(fond.width, fond.height, Bitmap.Config.ARGB_8888)
        val toile = Canvas(image)
        fenetres.forEach { f ->
            // Robolectric ne place pas les fenêtres : leur gravité les place comme le fait Android.
            val lp = f.layoutParams as WindowManager.LayoutParams
            // Gravity.apply places each window inside the full-size rectangle using its gravity,
            // size and x/y offsets: on a 822×1782 decor view, a centred 600×400 dialog lands at
            // left 111, top 691.
            val place = Rect().also { Gravity.apply(lp.gravity, f.width, f.height, Rect(0, 0, fond.width, fond.height), lp.x, lp.y, it) }
            // A window other than the activity that asks for dimming first darkens everything
            // already drawn, using its dimAmount as the alpha.
            if (f !== fond && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) toile.drawColor(Color.argb(lp.dimAmount, 0f, 0f, 0f))
            // save and restore stop each window's translation from carrying over to the next one.
            toile.save()
            toile.translate(place.left.toFloat(), place.top.toFloat())
            f.draw(toile)
            toile.restore()
        }
        File(dossier, "ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The texts of all windows are written in window order, one per line, with a final
        // newline.
        File(dossier, "ecran.txt").writeText(fenetres.flatMap { LanceurApp.textes(it) }.joinToString("\n", postfix = "\n"))
        println("Lancement : $dossier/ecran.png, $dossier/ecran.txt (site $base)")
    }

    private companion object {
        const val PAQUET = "fr.talraria.aceradios"
    }
}
