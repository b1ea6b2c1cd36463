/*
 * Hosts whole-app Robolectric runs and gives tests their tools. The runner turns on installation
 * of the manifest's content providers before each test. Companion helpers prepare a run before the
 * application exists: they clear the ViewModel factory, pause the choreographer, fake a Wi-Fi
 * network and write preference files, then bind the playback service and advance the main looper
 * in real time. The screen helpers read the unmerged semantics nodes of every shown window:
 * attendre polls them, noeud takes the last match so dialogs win, and cliquer and saisir climb to
 * the nearest ancestor that has the needed action. Every UI step ends in laisserFiler, so network
 * replies from other threads reach the main thread.
 */
package fr.talraria.aceradios

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaLibraryService
import fr.talraria.aceradios.donnees.DepotDemarrage
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.LancerRadio
import fr.talraria.aceradios.lecture.LectureService
import java.io.File
import java.lang.reflect.Method
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Hôte Robolectric de l'app entière : comme Android avant `Application.onCreate`, il installe les
 * fournisseurs de contenu du manifeste (dont celui d'androidx.startup, qui initialise WorkManager).
 */
class LanceurApp(classe: Class<*>) : RobolectricTestRunner(classe) {
    // Les groupes TLS du JDK sont fixés une fois par JVM, hors bac à sable : dedans, Conscrypt y passe
    // le premier et refuse les courbes binaires, et tout client TLS du JDK échouerait ensuite.
    init { Class.forName("sun.security.ssl.NamedGroup") }

    /**
     * The setter is found by reflection on the environment's runtime class, and it is called
     * before super.beforeTest prepares the environment for the test.
     */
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
            // Les images suivent l'horloge que laisserFiler avance : sans cela, chaque image demandée
            // l'avance d'elle-même, et une demande à chaque image (un Popup qui guette sa place, une
            // animation sans fin) ne rend jamais la main.
            ShadowChoreographer.setPaused(true)
            // Le réseau d'un téléphone en Wi-Fi (sous Robolectric, le réseau actif n'annonce aucune
            // capacité) : Internet, validé, non facturé à l'usage. L'état de l'ombre du
            // ConnectivityManager est commun à ses instances : l'application, pas encore créée, le lira.
            val reseau = ShadowConnectivityManager()
            // The NetworkInfo describes connected Wi-Fi, subtype 0, marked available.
            reseau.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            reseau.setNetworkCapabilities(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), ShadowNetworkCapabilities.newInstance().also { c ->
                shadowOf(c).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(c).addCapability(it) }
            })
            val base = SiteRemplacement.base
            // The base address is stored as a string entry in the "reglages" file.
            ecrirePreferences("reglages", "<string name=\"base\">$base</string>")
            return base
        }

        /**
         * Les questions du premier lancement déjà répondues : ce qu'écrit `DepotDemarrage.terminer`
         * (`fait` des préférences « demarrage »), avant que RadiosApp.onCreate le lise.
         */
        fun demarrageFait() = ecrirePreferences("demarrage", "<boolean name=\"${DepotDemarrage.FAIT}\" value=\"true\" />")

        private fun ecrirePreferences(nom: String, valeurs: String) {
            // The file goes under shared_prefs in the temp directory's package data folder, in the
            // XML layout Android's SharedPreferences writes; each call replaces the whole file, so
            // a second write to the same name keeps only the last values.
            val prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("fr.talraria.aceradios-dataDir")
                .resolve("shared_prefs").toFile().apply { mkdirs() }
            File(prefs, "$nom.xml").writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>$valeurs</map>\n")
        }

        /** Le réseau répond sur d'autres fils : l'horloge du fil principal avance avec le temps réel. */
        fun laisserFiler(ms: Long) {
            // Real sleeps and main-looper time advance together in 50 ms steps: 1500 ms makes
            // about 30 rounds, each letting other threads post results and the main thread run
            // them, and the last round can overshoot by up to one step.
            val fin = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < fin) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
        }

        /** L'app sur le remplaçant, son service de lecture branché et son catalogue chargé. */
        fun demarrerApp(): Pair<RadiosApp, LectureService> {
            pointerSite()
            val app = RuntimeEnvironment.getApplication() as RadiosApp
            val service = brancherLecture(app)
            // The catalogue refresh is awaited, so callers start with stations already loaded.
            runBlocking { app.catalogue.actualiser() }
            return app to service
        }

        /** Le service du test précédent : media3 garde ses sessions, par identifiant, pour tout le processus. */
        private var precedent: LectureService? = null

        /** Comme Android à un `bindService` : le service de lecture est créé et son binder rendu. */
        fun brancherLecture(app: Application): LectureService {
            // Releasing the earlier session frees its identifier, so the new service can create a
            // session under the same id in this process.
            precedent?.session?.release()
            // Le titre du test précédent (même bac à sable, mêmes objets) : un nouveau processus ne l'a pas.
            EtatLecture.titre.value = null
            // create() runs onCreate, and onBind with the media library interface action returns
            // the binder that the shadow then hands to the app's bindService for LectureService.
            val service = Robolectric.buildService(LectureService::class.java).create().get()
            val binder = service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LectureService::class.java), binder)
            precedent = service
            return service
        }

        /**
         * Une station joue, lancée comme le fait le widget ([LancerRadio]) : [id], sinon la première
         * du catalogue, attendu jusqu'à 10 s (l'activité le charge).
         */
        fun ecouter(app: RadiosApp, id: String? = null) {
            val fin = System.currentTimeMillis() + 10_000
            // Without an id, this waits up to 10 s in 100 ms steps for the catalogue; if it is
            // still null after that, the !! below throws.
            while (id == null && app.catalogue.catalogue == null && System.currentTimeMillis() < fin) laisserFiler(100)
            LancerRadio.ecouter(app, id ?: app.catalogue.catalogue!!.stations.first().id)
            // Two seconds let playback start before the caller goes on.
            laisserFiler(2000)
        }

        /** Les fenêtres affichées : l'activité, puis ses dialogues, dans l'ordre. */
        fun fenetres(): List<View> {
            val global = WindowManagerGlobal.getInstance()
            // Root views keep the window manager's order; names whose view is gone or not shown
            // are dropped.
            return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }
        }

        /** Les textes affichés : vues texte, et nœuds sémantiques des vues Compose (non fusionnés). */
        fun textes(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            // Une mise en page en attente (après un onNewIntent) est faite avant la lecture.
            v is ViewRootForTest -> v.apply { measureAndLayoutForTest() }.semanticsOwner.getAllSemanticsNodes(false).mapNotNull { n ->
                val c = n.config
                listOfNotNull(
                    c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                    c.getOrNull(SemanticsProperties.EditableText)?.let { "« $it »" },
                    c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") { "[$it]" },
                ).joinToString(" ").ifEmpty { null }
            }
            v is TextView -> listOf(v.text.toString())
            // Plain view groups are walked depth first, so texts keep the order of the view tree.
            v is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
            else -> emptyList()
        }

        /** Les nœuds sémantiques non fusionnés des fenêtres affichées (dialogues en dernier), mises en page à jour. */
        fun noeuds(): List<SemanticsNode> {
            // A Compose root can sit anywhere inside a window's view tree, so the search goes down
            // through groups until it reaches one.
            fun racines(v: View): List<ViewRootForTest> = when (v) {
                is ViewRootForTest -> listOf(v)
                is ViewGroup -> (0 until v.childCount).flatMap { racines(v.getChildAt(it)) }
                else -> emptyList()
            }
            // Each root is measured and laid out before reading, so the nodes reflect the latest
            // changes.
            return fenetres().flatMap(::racines).flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(false) }
        }

        /** Ce qu'un nœud montre : texte, description, et `#étiquette` de test. */
        fun texte(n: SemanticsNode) = listOfNotNull(
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            n.config.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" },
        ).joinToString(" ")

        /** Ce que montrent les nœuds à l'écran, dès que chacun des [attendus] s'y lit (10 s au plus). */
        fun attendre(vararg attendus: String): List<String> {
            // 100 rounds of 100 ms make the 10 s limit; each round reads the nodes again, and an
            // expected string counts once it is a substring of any node's text. On timeout the
            // error lists the missing strings and everything visible.
            repeat(100) {
                val textes = noeuds().map(::texte).filter { it.isNotBlank() }
                if (attendus.all { a -> textes.any { a in it } }) return textes
                laisserFiler(100)
            }
            throw AssertionError("${attendus.toList()} absents : " + noeuds().map(::texte).filter { it.isNotBlank() })
        }

        /** Le dernier nœud qui montre [quoi] (le dialogue passe avant l'écran), attendu 10 s au plus. */
        fun noeud(quoi: String): SemanticsNode {
            attendre(quoi)
            // Dialog windows come after the activity in fenetres, so last picks the dialog's node
            // when both screens show the text.
            return noeuds().last { quoi in texte(it) }
        }

        /** Touche le nœud qui montre [quoi], ou son plus proche parent cliquable. */
        fun cliquer(quoi: String, attente: Long = 500) {
            // The sequence starts at the node and goes up through its parents; firstNotNullOf
            // takes the first OnClick action and calls it, or throws NoSuchElementException when
            // no ancestor has one. Then attente ms pass, 500 by default.
            generateSequence(noeud(quoi)) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick)?.action }()
            laisserFiler(attente)
        }

        /** Les nœuds [n], dans l'ordre, l'un sous l'autre (hors de vue pour qui défile), sans se chevaucher. */
        fun empiles(vararg n: SemanticsNode) = n.toList().zipWithNext().forEach { (a, b) ->
            assertTrue("${texte(a)} ${a.positionInRoot} ${a.size} / ${texte(b)} ${b.positionInRoot}", a.positionInRoot.y + a.size.height <= b.positionInRoot.y)
        }

        /** L'onglet « Diffusions » d'une fiche titre : chiffres clés, frise puis stations. */
        fun diffusionsEmpilees() = empiles(noeud("Dernière :"), noeud("30 derniers jours"), noeud(" passage"))

        /** Écrit [valeur] dans le champ qui montre [quoi] (son libellé, par exemple). */
        fun saisir(quoi: String, valeur: String) {
            // Same upward walk as cliquer but for SetText; the value is wrapped in an
            // AnnotatedString, as the action expects, and 300 ms then pass.
            generateSequence(noeud(quoi)) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.SetText)?.action }(AnnotatedString(valeur))
            laisserFiler(300)
        }
    }
}
