package fr.talraria.aceradios.coeur

/**
 * Retient la clé du dernier titre vu : [nouveau] ne répond vrai que quand
 * la clé change. [oublier] réarme, le titre suivant est alors toujours
 * considéré comme nouveau.
 */
class Dedoublonneur {
    private var derniere: String? = null

    fun nouveau(t: Titre): Boolean {
        val cle = t.cle
        // Only cle is compared, so titles sharing a key count as duplicates.
        if (cle == derniere) return false
        derniere = cle
        return true
    }

    fun oublier() {
        derniere = null
    }
}
