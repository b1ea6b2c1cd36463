package fr.talraria.aceradios.coeur

/**
 * Code de liaison d’un appareil : le code, son délai d’expiration et le lien associé.
 */
data class CodeLiaison(val code: String, val expireDans: Int, val lien: String)
