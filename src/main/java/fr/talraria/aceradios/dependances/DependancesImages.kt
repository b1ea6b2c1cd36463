package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.donnees.CacheJaquettes
import okhttp3.OkHttpClient

/** Dépendances rattachées aux images et aux jaquettes. */
internal interface DependancesImages {
    /**
     * OkHttp client used to fetch images and covers.
     */
    val clientImages: OkHttpClient
    val jaquettes: CacheJaquettes
}
