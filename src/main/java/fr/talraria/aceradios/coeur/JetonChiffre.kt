/*
 * Encrypts a token with AES/GCM into one Base64 string with the IV in front; decryption splits
 * that IV back off and returns null on any failure. The key supplier is called on every use.
 */
package fr.talraria.aceradios.coeur

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Chiffre/déchiffre un jeton (AES/GCM) avec la clé fournie par l'appelant.
 * Format : base64(IV || chiffré+tag).
 */
class JetonChiffre(private val cle: () -> SecretKey) {

    fun chiffrer(jeton: String): String {
        val c = Cipher.getInstance(TRANSFORMATION)
        // No IV is given, so the cipher generates a new one, which c.iv then reads for the prefix.
        c.init(Cipher.ENCRYPT_MODE, cle())
        return Base64.getEncoder().encodeToString(c.iv + c.doFinal(jeton.toByteArray(Charsets.UTF_8)))
    }

    fun dechiffrer(brut: String): String? = try {
        val complet = Base64.getDecoder().decode(brut)
        val c = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV, and the tag is 128 bits long.
        c.init(Cipher.DECRYPT_MODE, cle(), GCMParameterSpec(128, complet.copyOfRange(0, TAILLE_IV)))
        c.doFinal(complet, TAILLE_IV, complet.size - TAILLE_IV).toString(Charsets.UTF_8)
    } catch (e: Exception) {
        // Bad Base64, input shorter than the IV, a wrong key or a failed tag check all end here.
        null
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAILLE_IV = 12
    }
}
