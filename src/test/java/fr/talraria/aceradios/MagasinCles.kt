/*
 * Registers a security provider under the Android key store name that serves a key store and an
 * AES key generator, both over one shared in-memory map. The generator reads the key size and
 * alias from whatever spec it was initialised with, fills a random key of that size and stores it
 * under the alias, where the key store's getKey then finds it. Every access to the map is
 * synchronised on the map itself. Load and store do nothing, so keys last only as long as the JVM.
 */
package fr.talraria.aceradios

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Remplaçant du magasin de clés d'Android (« AndroidKeyStore »), que Robolectric n'a pas : un
 * magasin en mémoire et un générateur AES qui range sa clé sous l'alias de KeyGenParameterSpec.
 * Installé par les lancements de l'app entière (SiteRemplacement) ; l'app elle-même n'est pas changée.
 */
object MagasinCles {
    private const val NOM = "AndroidKeyStore"
    /**
     * Shared by every Magasin instance and by the generator, keyed by alias.
     */
    private val cles = HashMap<String, Key>()

    fun installer() {
        // Adding only when absent makes repeated calls harmless; addProvider appends the provider
        // after the existing ones.
        if (Security.getProvider(NOM) == null) Security.addProvider(Fournisseur())
    }

    private class Fournisseur : Provider(NOM, "1.0", "magasin de clés d'Android, en mémoire") {
        init {
            // The services are registered by class name, so the security framework creates Magasin
            // and Generateur by reflection, which is why both are public classes with no-argument
            // constructors.
            put("KeyStore.$NOM", Magasin::class.java.name)
            put("KeyGenerator.AES", Generateur::class.java.name)
        }
    }

    class Magasin : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(cles) { cles[alias] }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            synchronized(cles) { cles[alias] = key }
        }
        /**
         * Only key objects can be stored; encoded key bytes and certificates are refused.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { synchronized(cles) { cles.remove(alias) } }
        /**
         * The aliases are copied under the lock, so the enumeration does not see later changes.
         */
        override fun engineAliases(): Enumeration<String> = synchronized(cles) { Collections.enumeration(cles.keys.toList()) }
        override fun engineContainsAlias(alias: String) = synchronized(cles) { alias in cles }
        override fun engineSize() = synchronized(cles) { cles.size }
        /**
         * Every entry is a key entry, so the alias being present is enough.
         */
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** La spec est lue par réflexion : le fournisseur peut venir d'un autre chargeur de classes que l'app. */
    class Generateur : KeyGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null
        private var hasard = SecureRandom()
        /**
         * A null random keeps the current source.
         */
        override fun engineInit(random: SecureRandom?) { random?.let { hasard = it } }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params
            engineInit(random)
        }
        /**
         * Only spec-based initialisation is supported; a bare key size is refused.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "KeyGenParameterSpec attendu" }
            fun lire(nom: String) = s.javaClass.getMethod(nom).invoke(s)
            // The size is read in bits: a spec of 256 gives a 32-byte key filled from hasard.
            // Calling this before a spec-based init fails the checkNotNull above, and the new key
            // replaces any key already stored under the alias.
            val cle = SecretKeySpec(ByteArray(lire("getKeySize") as Int / 8).also(hasard::nextBytes), "AES")
            synchronized(cles) { cles[lire("getKeystoreAlias") as String] = cle }
            return cle
        }
    }
}
