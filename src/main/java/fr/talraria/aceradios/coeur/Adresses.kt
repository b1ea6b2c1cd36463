package fr.talraria.aceradios.coeur

/**
 * Les adresses que l'on accepte d'atteindre : https vers un hôte public.
 *
 * L'hôte est extrait à la main, sans passer par le réseau.
 */
object Adresses {

    /**
     * Sur un poste de développement, les adresses http locales reconnues par
     * [ApiSite.estHttpLocal] sont admises telles quelles.
     */
    @Volatile var posteDeDev: Boolean = false

    fun estPosteDeDev(u: String): Boolean = posteDeDev && ApiSite.estHttpLocal(u)

    /**
     * L'adresse https sûre d'au plus [max] caractères dont l'hôte n'est pas
     * privé, ou null.
     */
    fun httpsPublique(u: String?, max: Int = 2000): String? {
        // On a dev machine, local http addresses skip the https and private-host checks, but the
        // length limit still applies.
        if (u != null &&
            u.length <= max &&
            estPosteDeDev(u)
        ) return u
        val sure = urlHttpsSure(u) ?: return null
        if (sure.length > max) return null
        val apresScheme = sure.substring("https://".length)
        val horsUrl = apresScheme
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
        // A bracketed IPv6 host keeps its brackets; otherwise the port is cut, so
        // "example.org:8443" gives "example.org".
        val hote = if (horsUrl.startsWith("[")) horsUrl.substringBefore(']') + "]" else horsUrl.substringBefore(':')
        return sure.takeUnless { hotePrive(hote) }
    }

    /**
     * Vrai pour un hôte vide, local, d'un réseau privé ou réservé, ou écrit
     * sous une forme numérique (décimale ou hexadécimale).
     */
    fun hotePrive(hote: String): Boolean {
        // Trailing dots are dropped so "localhost." is caught like "localhost".
        val normalise =
            hote
                .lowercase()
                .trimEnd('.')
                .removePrefix("[")
                .removeSuffix("]")
        if (normalise.isEmpty()) return true
        if (normalise == "localhost" ||
            normalise.endsWith(".localhost") ||
            normalise.endsWith(".local") ||
            normalise.endsWith(".internal")
        ) {
            return true
        }
        val ipv4 = IPV4.matchEntire(normalise)
        if (ipv4 != null) {
            val (oct1, oct2) = ipv4.destructured.toList().take(2).map { it.toInt() }
            return oct1 == 0 ||
                oct1 == 10 ||
                oct1 == 127 ||
                (oct1 == 169 && oct2 == 254) ||
                (oct1 == 172 && oct2 in 16..31) ||
                (oct1 == 192 && oct2 == 168) ||
                (oct1 == 100 && oct2 in 64..127) ||
                oct1 >= 224
        }
        if (':' in normalise) {
            // Read as its eight groups, so full and non-shortest forms ("0:0:0:0:0:0:0:1", "::0001")
            // are caught like the shortest one; a host that is no IPv6 address is refused.
            val g = groupesIpv6(normalise) ?: return true
            return g.all { it == 0 } ||
                (g.take(7).all { it == 0 } && g[7] == 1) ||
                (g[0] and 0xfe00) == 0xfc00 ||
                (g[0] and 0xffc0) == 0xfe80 ||
                (g.take(5).all { it == 0 } && g[5] == 0xffff)
        }
        // Hosts of digits and dots only that are not the four parts above ("2130706433", "127.1"),
        // or starting with "0x", are refused as numeric address forms.
        if (normalise.all { it.isDigit() || it == '.' } || normalise.startsWith("0x")) {
            return true
        }
        return false
    }

    private val IPV4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

    private val GROUPE = Regex("[0-9a-f]{1,4}")

    /** Les huit groupes d'une adresse IPv6, « :: » déplié et un IPv4 final lu en deux groupes, ou null. */
    private fun groupesIpv6(a: String): List<Int>? {
        val v4 = IPV4.matchEntire(a.substringAfterLast(':'))?.destructured?.toList()?.map { it.toInt() }
        val texte = if (v4 == null) a else a.substringBeforeLast(':') + ":%x:%x".format(v4[0] * 256 + v4[1], v4[2] * 256 + v4[3])
        val moities = texte.split("::").map { m -> if (m.isEmpty()) emptyList() else m.split(':') }
        if (moities.size > 2 || moities.flatten().any { !GROUPE.matches(it) }) return null
        val manque = 8 - moities.flatten().size
        if (if (moities.size == 2) manque < 1 else manque != 0) return null
        return (moities.first() + List(manque) { "0" } + moities.drop(1).flatten()).map { it.toInt(16) }
    }
}
