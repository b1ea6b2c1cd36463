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

    /** Les jaquettes sont téléchargées par [clientImages]. */
    override val jaquettes: CacheJaquettes by lazy { CacheJaquettes(app, clientImages) }
}
