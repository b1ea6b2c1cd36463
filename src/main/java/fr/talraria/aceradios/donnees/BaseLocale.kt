package fr.talraria.aceradios.donnees

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * La base locale (SQLite, par Room) : titres entendus (`titres`), extraits identifiés (`extraits`)
 * et leurs empreintes (`empreintes`). Son implémentation, `BaseLocale_Impl`, est écrite à la main
 * dans la forme que Room génère ; Room la trouve par son nom.
 */
abstract class BaseLocale : RoomDatabase() {

    abstract fun titres(): TitresDao

    abstract fun empreintes(): EmpreintesDao

    companion object {
        /** Nom du fichier de la base, dans le dossier des bases de l'application. */
        const val NOM = "base-locale.db"

        /** Ouvre la base de l'application (le schéma est créé au premier accès). */
        fun ouvrir(context: Context): BaseLocale =
            Room.databaseBuilder(context.applicationContext, BaseLocale::class.java, NOM).build()
    }
}
