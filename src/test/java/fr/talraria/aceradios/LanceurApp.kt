package fr.talraria.aceradios

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaLibraryService
import fr.talraria.aceradios.lecture.LectureService
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
        /** Comme Android à un `bindService` : le service de lecture est créé et son binder rendu. */
        fun brancherLecture(app: Application): LectureService {
            val service = Robolectric.buildService(LectureService::class.java).create().get()
            val binder = service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LectureService::class.java), binder)
            return service
        }
    }
}
