package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Clé de service récupérée depuis le compte de l’utilisateur :
 * décision du client (cache d’un jour,
 * statuts) et messages. La clé reçue est affichée à
 * l’utilisateur mais reste non comparée en local : seul le serveur fait foi.
 */
object CleCompte {

  const val LIMITE_MIN_S = 30L
  const val LIMITE_MAX_S = 3600L
  const val LIMITE_PAR_HEURE = 60

  // Périodes de repos avant un nouvel essai, selon la réponse du serveur
  const val APRES_AUCUNE_MS = 5L * 60 * 1000
  const val APRES_PANNE_MS = 60L * 1000
  const val APRES_REFUS_MS = 3600L * 1000

  // Cache optimiste d’une clé vérifiée
  const val JOUR_MS = 24L * 3600 * 1000

  /**
   * Format accepté : de 4 à 200 caractères, tous visibles (ASCII imprimable,
   * ou au-delà de U+00A0 hors espaces et caractères de contrôle).
   */
  fun valide(cle: String?): Boolean {
    val k = cle ?: return false
    if (k.length !in 4..200) return false
    var i = 0
    while (i < k.length) {
      val caractere = k[i]
      val visible = caractere in '!'..'~' || (caractere > '\u00a0' && !caractere.isWhitespace() && !Character.isISOControl(caractere))
      if (!visible) return false
      i++
    }
    return true
  }

  /** Clé lue dans le corps JSON de la réponse, ou null si absente ou invalide. */
  fun lire(corps: String): String? =
      texte(objet(analyser(corps)), "")?.trim()?.takeIf { valide(it) }

  /** Vrai si l’appareil a des droits connus mais aucun de ceux du service. */
  fun sansDroitLocal(service: ServiceCompte, droits: List<String>): Boolean =
      droits.isNotEmpty() && service.droits.none { it in droits }

  /**
   * Décide, à partir de l’état disponible hors réseau, s’il faut garder l’état
   * courant (Garder) ou demander la clé au serveur (Demander).
   */
  fun decider(etat: EtatCle, service: ServiceCompte, enrole: Boolean, droits: List<String>, maintenant: Long, forcer: Boolean = false): DecisionCle {
    if (!enrole) return DecisionCle.Garder(EtatCle(StatutCle.NON_ENROLE))
    // Respect du repli décidé par le serveur : l’essai n’est possible qu’après ce délai,
    // même forcé.
    if (etat.statut == StatutCle.LIMITE && maintenant < etat.prochainEssai) return DecisionCle.Garder(etat)
    if (!forcer && sansDroitLocal(service, droits)) return DecisionCle.Garder(EtatCle(StatutCle.SANS_DROIT, prochainEssai = etat.prochainEssai))
    if (forcer) return DecisionCle.Demander
    val verifieLe = etat.verifieLe
    // Cache optimiste : utilisable seulement si verifieLe est valide et date de moins d’un jour
    if (etat.cle != null && etat.statut == StatutCle.OK && verifieLe != null && maintenant >= verifieLe && maintenant - verifieLe < JOUR_MS) return DecisionCle.Garder(etat)
    if (etat.statut != null && etat.statut != StatutCle.OK && etat.statut != StatutCle.NON_ENROLE && maintenant < etat.prochainEssai) return DecisionCle.Garder(etat)
    return DecisionCle.Demander
  }

  fun appliquer(etat: EtatCle, code: Int, corps: String, erreur: String?, retryAfter: Long?, maintenant: Long): EtatCle {
    val cle = if (code == 200) lire(corps) else null
    when {
      cle != null -> return EtatCle(
        StatutCle.OK,
        cle,
        recupereLe = maintenant,
        verifieLe = maintenant,
        prochainEssai = maintenant + JOUR_MS
      )

      // aucune clé dans le compte
      code == 404 -> return EtatCle(
        StatutCle.AUCUNE,
        prochainEssai = maintenant + APRES_AUCUNE_MS
      )

      code == 403 && erreur == "droit_refuse" -> return EtatCle(
        StatutCle.SANS_DROIT,
        prochainEssai = maintenant + APRES_REFUS_MS
      )

      // l’appareil n’est rattaché à aucun compte
      code == 403 && erreur == "compte_absent" -> return EtatCle(
        StatutCle.SANS_COMPTE,
        prochainEssai = maintenant + APRES_REFUS_MS
      )

      code == 401 || code == 403 -> return EtatCle(StatutCle.REFUSE, prochainEssai = maintenant + APRES_REFUS_MS)
      code == 429 -> return etat.copy(
        statut = StatutCle.LIMITE,
        prochainEssai = maintenant + (retryAfter ?: LIMITE_MAX_S).coerceIn(LIMITE_MIN_S, LIMITE_MAX_S) * 1000
      )

      // panne / injoignable => repli sur la clé déjà reçue
      else -> return etat.copy(statut = StatutCle.INJOIGNABLE, prochainEssai = maintenant + APRES_PANNE_MS)
    }
  }

  /** Clé masquée : seuls ses 4 derniers caractères restent visibles. */
  fun masquer(cle: String) = "••••" + cle.takeLast(4)

  /** Lien vers la page du compte où ajouter une clé. */
  fun lienAjout(base: String) = base.trimEnd(*charArrayOf()) + "/compte.php?onglet=appareils"

  fun date(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
      DateTimeFormatter.ofPattern("dd/MM/yyyy 'à' HH:mm").withZone(zone).format(Instant.ofEpochMilli(ms))

  /** Minutes restantes avant le prochain essai, arrondies au-dessus, au moins 1. */
  fun minutes(e: EtatCle, maintenant: Long): Long =
      ((e.prochainEssai - maintenant + 59999) / 60000).coerceAtLeast(1L)

  private fun recupere(s: ServiceCompte) = if (s.feminin) "" else ""

  private fun majuscule(t: String) = if (t.isNotEmpty()) t[0].uppercase() + t.substring(1) else t

  /** hôte d’une URL (entre « :// » et le premier « / »), « le site » à défaut. */
  fun hote(base: String?): String =
      base?.substringAfter("://")?.substringBefore('/')
          ?.takeUnless { it.isBlank() }
          ?: "le site"

  /**
   * message explicatif complet.
   * [site] : base api d’enrôlement actuelle (pour nommer le site du compte).
   */
  fun message(s: ServiceCompte, e: EtatCle, maintenant: Long, zone: ZoneId = ZoneId.systemDefault(), site: String? = null): String = when (e.statut) {
    null -> "${majuscule(s.nom)} du compte pas encore ${if (s.feminin) "demandée." else "demandé."}"
    StatutCle.OK -> "${majuscule(s.nom)} du compte ${recupere(s)}${e.recupereLe?.let { "" + date(it, zone) }.orEmpty()}."
    StatutCle.AUCUNE ->
        if (s == ServiceCompte.ACOUSTID)
            "Aucune clé AcoustID dans votre compte : ajoutez la clé de l'application acé webRadio dans Mon compte sur ${site?.let { hote(it) } ?: "le site"}."
        else
            "${if (s.feminin) "Aucune " else "Aucun "}${s.nom} dans votre compte : l'ajouter sur le site (Mon compte › Appareils et clés)."
    StatutCle.SANS_DROIT -> "Cet appareil n'a pas le droit ${s.droit} : autorisez-le sur le site (Mon compte › Appareils et clés › Autoriser) ou réenrôlez-le avec vos identifiants."
    // enrôlé par code : l’appareil n’est rattaché à aucun compte
    StatutCle.SANS_COMPTE -> "Cet appareil n'est rattaché à aucun compte (enrôlé par code) : réenrôlez-le avec vos identifiants."
    StatutCle.REFUSE -> "Le site refuse cet appareil (révoqué ou inconnu) : enrôlez-le de nouveau."
    StatutCle.LIMITE -> "Trop de demandes de clé au site (${CleCompte.LIMITE_PAR_HEURE} par heure) : nouvel essai dans ${minutes(e, maintenant)} min."
    StatutCle.INJOIGNABLE -> if (e.cle != null && e.recupereLe != null)
      "Site injoignable : ${if (s.feminin) "" else ""}${s.nom.substringBefore(' ')} ${recupere(s)}${date(e.recupereLe!!, zone)}${if (s.feminin) " reste utilisée." else " reste utilisé."}"
    else "Site injoignable : ${s.nom} du compte non ${recupere(s)}."
    StatutCle.NON_ENROLE -> "Appareil non relié à un compte : enrôlez-le pour utiliser la clé de votre compte."
  }

  /** résumé court : libellé du service suivi de l’état. */
  fun court(s: ServiceCompte, e: EtatCle, maintenant: Long): String {
    val m = s.libelle
    return when (e.statut) {
      null -> "$m : ${s.nom} du compte pas encore ${if (s.feminin) "demandée" else "demandé"}"
      StatutCle.OK -> "$m : ${s.nom} du compte"
      StatutCle.AUCUNE -> "$m : ${if (s.feminin) "aucune " else "aucun "}${s.nom.substringBefore(' ')} dans le compte"
      StatutCle.SANS_DROIT -> "$m : droit ${s.droit} manquant sur cet appareil"
      StatutCle.SANS_COMPTE -> "$m : appareil rattaché à aucun compte"
      StatutCle.REFUSE -> "$m : appareil refusé par le site"
      StatutCle.LIMITE -> "$m : trop de demandes au site, réessai dans ${minutes(e, maintenant)} min"
      StatutCle.INJOIGNABLE -> "$m : site injoignable" + if (e.cle != null) " (${s.nom.substringBefore(' ')} ${if (s.feminin) "gardée" else "gardé"})" else ""
      StatutCle.NON_ENROLE -> "$m : appareil non enrôlé"
    }
  }

  /** Libellé du bouton de récupération d’un service. */
  fun bouton(s: ServiceCompte) =
      "Récupérer ${if (s.feminin) "" else ""}${s.nom} maintenant"
}
