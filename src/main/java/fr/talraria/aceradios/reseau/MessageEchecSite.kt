package fr.talraria.aceradios.reseau

/**
 * Le message à montrer pour un code d'échec renvoyé par le site.
 */
fun messageEchecSite(code: Int): String = when (code) {
    // 0 means no HTTP answer at all, as LectureEnFlux reports network failures.
    0 -> "Site injoignable : vérifiez la connexion."
    404 -> "Service absent du site (pas encore installé ?)."
    429 -> "Trop de requêtes, réessayez dans un moment."
    503 -> "Service momentanément indisponible."
    else -> "Le site répond $code."
}
