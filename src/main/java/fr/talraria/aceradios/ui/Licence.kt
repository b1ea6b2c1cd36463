package fr.talraria.aceradios.ui

/** Une licence tierce : nom, résumé, fichier et source. */
private class Licence(
  val nom: String,
  val resume: String,
  val fichier: String,
  val source: String,
)
