package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.donnees.CacheJaquettes
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** Dépendances rattachées aux images : le client réseau des images et le cache des jaquettes. */
internal class ConteneurImages(private val p: Porteur) : DependancesImages {
    private val app: RadiosApp get() = p.app

    override val clientImages: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Les jaquettes sont téléchargées par [clientImages] ; la limite du cache suit le réglage en
     * Mo, relu à chaque élagage.
     */
    override val jaquettes: CacheJaquettes by lazy {
        val app = app
        CacheJaquettes(app, { clientImages }, { app.reglages.cachePochettesMo.value * 1024L * 1024L })
    }
}
