/*
 * Lists the cards of the settings screen as enum constants, each bound to a RubriqueReglages
 * section, a displayed title and a keyword string. Entries are declared grouped by section, so
 * cards of the same section sit next to each other and ordinal order follows that grouping.
 * motsCles defaults to an empty string, yet every constant here supplies its own words.
 */
package fr.talraria.aceradios.coeur

/** Une carte de l'écran des réglages, avec sa rubrique, son titre et ses mots-clés. */
enum class CarteReglage(val rubrique: RubriqueReglages, val titre: String, val motsCles: String = "") {
    /**
     * The keywords are one space-separated string rather than a list, so a multi-word term such as
     * "arrière-plan" or "quoi de neuf" is just more words in that string.
     */
    SON_ATTENTE(
        RubriqueReglages.LECTURE, "Son d'attente",
        "reconnexion pubs publicité coupure délai volume boucle",
    ),
    MINUTERIE(RubriqueReglages.LECTURE, "Minuterie d'arrêt", "sommeil dormir durée"),
    REVEIL(
        RubriqueReglages.LECTURE, "Réveil radio",
        "alarme réveiller matin heure fondu",
    ),
    PRECHARGEMENT(
        RubriqueReglages.LECTURE, "Précharger la station suivante",
        "wifi données mobiles réseau",
    ),
    ECRAN_ALLUME(
        RubriqueReglages.LECTURE, "Garder l'écran allumé pendant la lecture",
        "veille affichage charge",
    ),
    MORCEAUX(
        RubriqueReglages.LECTURE, "Ouvrir les morceaux",
        "youtube music spotify application ouverture",
    ),
    ANDROID_AUTO(RubriqueReglages.LECTURE, "Android Auto", "voiture sources inconnues"),
    MES_EMISSIONS(
        RubriqueReglages.EMISSIONS, "Mes podcasts",
        "podcasts programmes suivre épisodes téléchargement cache",
    ),
    WEBRADIOS_GROUPE(
        RubriqueReglages.RADIOS, "Webradios NRJ et Chérie FM",
        "liste quotidienne arrière-plan",
    ),
    HISTORIQUE_OFFICIEL(
        RubriqueReglages.RADIOS, "Historique publié par les stations",
        "titres diffusés partage",
    ),
    /**
     * The title already names the stations, so the keyword string only adds the one extra word.
     */
    CODES_TITRES(
        RubriqueReglages.RADIOS,
        "Titres codés (NRJ, Chérie FM, Nostalgie, Rire & Chansons)",
        "apprendre",
    ),
    CLES(
        RubriqueReglages.RECONNAISSANCE, "Reconnaissance et identification",
        "audd clé identification plafond",
    ),
    COLLECTE(
        RubriqueReglages.RECONNAISSANCE, "Relevé des titres",
        "favorites collecte",
    ),
    BASE_ACE(
        RubriqueReglages.RECONNAISSANCE, "Base de reconnaissance acé",
        "contribuer empreintes",
    ),
    EXTRAITS(
        RubriqueReglages.RECONNAISSANCE, "Extraits des titres inconnus",
        "quota effacer",
    ),
    TITRES_TECHNIQUES(
        RubriqueReglages.RECONNAISSANCE, "Titres techniques écartés",
        "jingles raccords promos rétablir",
    ),
    APPAREIL(
        RubriqueReglages.COMPTE, "Appareil",
        "enrôlement code compte déconnecter nom",
    ),
    MYMUSIC(
        RubriqueReglages.COMPTE, "acé myMusic",
        "protocole listes autoriser lecteur musical",
    ),
    SYNCHRO(
        RubriqueReglages.SYNCHRO, "Synchronisation et sauvegarde",
        "favoris titres aimés sauvegarde restaurer",
    ),
    /**
     * This card shares its name with the RubriqueReglages.SOBRIETE section it belongs to, but the
     * two are separate values of different enums.
     */
    SOBRIETE(RubriqueReglages.SOBRIETE, "Sobriété", "mode économe données"),
    CACHE_POCHETTES(
        RubriqueReglages.SOBRIETE, "Cache des pochettes",
        "images espace vider taille",
    ),
    VERIFICATIONS(
        RubriqueReglages.VERIFICATIONS, "Vérifications après mise à jour",
        "téléphone contrôle rapport",
    ),
    PLANTAGES(
        RubriqueReglages.VERIFICATIONS, "Plantages",
        "trace blocage erreur copier",
    ),
    SITE(RubriqueReglages.AVANCE, "Site", "adresse serveur catalogue"),
    /**
     * This card is named AVANCE like its section, yet its title differs and it shares that section
     * with SITE.
     */
    AVANCE(
        RubriqueReglages.AVANCE, "Partages et diagnostics",
        "partages non reconnus diagnostic son journal préchargement développeur",
    ),
    /**
     * The keywords are two literals joined with +, and the trailing space in the first keeps
     * "démarrage" and "mise" apart.
     */
    A_PROPOS(
        RubriqueReglages.A_PROPOS, "À propos",
        "version licence quoi de neuf nouveautés questions de démarrage " +
                "mise à jour intégrée",
    ),
}
