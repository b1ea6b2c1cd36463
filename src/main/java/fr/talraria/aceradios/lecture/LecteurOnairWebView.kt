package fr.talraria.aceradios.lecture

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import fr.talraria.aceradios.coeur.WebradiosGroupe
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Charge une page de la webradio dans une [WebView] headless et en lit le texte du document rendu
 * (`document.body.innerText`), en sondant jusqu'à l'apparition d'un objet JSON.
 */
object LecteurOnairWebView {

    /**
     * With delaiMs at 10000, the document is read at most six times, once every 1.5 s.
     */
    private const val SONDAGE_MS = 1500L

    /**
     * Charge [url] et attend qu'un objet JSON apparaisse dans le texte rendu. `null` si rien n'est trouvé dans
     * [delaiMs].
     */
    suspend fun lire(context: Context, url: String, delaiMs: Long): String? {
        // WebView calls must come from the thread that created it, so lire is meant to be called
        // on the main thread.
        val vue = creer(context)
        try {
            vue.loadUrl(url)
            return withTimeoutOrNull(delaiMs) {
                // Starting empty forces a first wait before any read, giving the page time to
                // render.
                var texte = ""
                while (!WebradiosGroupe.ressembleAJson(texte)) {
                    delay(SONDAGE_MS)
                    texte = texteDuDocument(vue)
                }
                texte
            }
        } finally {
            vue.stopLoading()
            vue.destroy()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun creer(context: Context): WebView = WebView(context.applicationContext).apply {
        settings.javaScriptEnabled = true            // rendu de la page + lecture du DOM
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.setGeolocationEnabled(false)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        CookieManager.getInstance().run {
            setAcceptThirdPartyCookies(this@apply, false)   // on ne lit que le DOM
        }
        webViewClient = WebViewClient()
    }

    /** Texte rendu du document, ou chaîne vide si la page n'est pas prête. */
    private suspend fun texteDuDocument(vue: WebView): String = suspendCancellableCoroutine { cont ->
        vue.evaluateJavascript("(document.body ? document.body.innerText : '')") { brut ->
            // Coroutine déjà reprise ou annulée (délai dépassé pendant l'aller-retour JS) → on ne la reprend pas.
            if (cont.isActive) cont.resume(WebradiosGroupe.decoderResultatJs(brut))
        }
    }
}
