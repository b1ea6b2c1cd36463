package fr.talraria.aceradios

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaLibraryService
import fr.talraria.aceradios.lecture.LectureService
import java.io.File
import java.lang.reflect.Method
import java.time.Duration
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Hôte Robolectric de l'app entière : comme Android avant `Application.onCreate`, il installe les
 * fournisseurs de contenu du manifeste (dont celui d'androidx.startup, qui initialise WorkManager).
 */
class LanceurApp(classe: Class<*>) : RobolectricTestRunner(classe) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environnement = (sandbox as AndroidSandbox).testEnvironment
        environnement.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environnement, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    companion object {
        /**
         * Le réglage `base` pointé sur le remplaçant du site, écrit là où RadiosApp.onCreate le lira
         * (la classe de test porte `@LazyApplication(ON)` : l'application n'existe pas encore).
         */
        fun pointerSite(): String {
            // Une application par test dans la même JVM : la fabrique de ViewModel qu'androidx garde
            // en statique (avec l'application du premier test) est oubliée.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            val prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("fr.talraria.aceradios-dataDir")
                .resolve("shared_prefs").toFile().apply { mkdirs() }
            val base = SiteRemplacement.base
            File(prefs, "reglages.xml").writeText(
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map><string name=\"base\">$base</string></map>\n",
            )
            return base
        }

        /** Le réseau répond sur d'autres fils : l'horloge du fil principal avance avec le temps réel. */
        fun laisserFiler(ms: Long) {
            val fin = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < fin) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
        }

        /** Comme Android à un `bindService` : le service de lecture est créé et son binder rendu. */
        fun brancherLecture(app: Application): LectureService {
            val service = Robolectric.buildService(LectureService::class.java).create().get()
            val binder = service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LectureService::class.java), binder)
            return service
        }
    }
}
