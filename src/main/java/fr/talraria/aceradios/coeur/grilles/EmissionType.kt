package fr.talraria.aceradios.coeur.grilles

/** Une émission de la semaine type : créneau récurrent. */
data class EmissionType(
    val debut: String, // début du créneau
    val fin: String, // fin du créneau
    val titre: String,
    val animateur: String? = null,
    val image: String? = null,
    /** Lien vers la page de l’émission. */
    val lien: String? = null,
)
