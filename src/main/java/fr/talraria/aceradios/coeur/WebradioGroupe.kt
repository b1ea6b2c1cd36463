package fr.talraria.aceradios.coeur

/** Une webradio du groupe (entrée du flux). */
data class WebradioGroupe(
    val id: String,
    val name: String,
    val claim: String,
    val url128kMp3: String,
    val urlHdAac: String,
    val url64kAac: String,
    val logo: String,
)
