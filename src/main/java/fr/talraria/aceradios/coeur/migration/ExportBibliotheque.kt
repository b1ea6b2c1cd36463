package fr.talraria.aceradios.coeur.migration

import fr.talraria.contrat.mymusic1.Manifeste
import fr.talraria.contrat.mymusic1.NatureRessource
import fr.talraria.contrat.mymusic1.Ndjson
import fr.talraria.contrat.mymusic1.RessourceExportee
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Fabrique le manifeste `mymusic1` de la bibliothèque : chaque ressource (table ou fichier) avec sa
 * taille et son `SHA-256`, et pour une table son nombre de lignes. Il ne fait que lire la
 * [SourceDonnees].
 */
class ExportBibliotheque(private val source: SourceDonnees) {

    /**
     * Le manifeste complet : les tables suivies des fichiers triés par nom. Il est vérifié
     * ([Manifeste.verifier]) avant d'être rendu.
     */
    fun manifeste(): Manifeste {
        // Tables keep the source's order while files are sorted by name, so the same library
        // always yields the same manifest and the same empreinte.
        val ressources = source.tables().map { ressourceTable(it) } +
            source.fichiers().entries.sortedBy { it.key }.map { ressourceFichier(it.key, it.value) }
        return Manifeste(versionBase = source.versionBase, ressources = ressources).also { it.verifier() }
    }

    /**
     * Les lignes `ndjson` d'une table.
     * Déclenche [IllegalArgumentException] pour une table que la source ne connaît pas.
     */
    fun table(nom: String): InputStream {
        require(nom in source.tables()) { "table inconnue : $nom" }
        // The whole table is rebuilt in memory on every call.
        return ByteArrayInputStream(octetsTable(nom))
    }

    /** Les octets bruts d'un fichier de la bibliothèque. Déclenche [IllegalArgumentException] pour un nom inconnu. */
    fun fichier(nom: String): InputStream =
        requireNotNull(source.fichiers()[nom]) { "fichier inconnu : $nom" }()

    /** Les lignes sont le jeton canonique, suivi d'un `\n` ; la table vide pèse zéro octet. */
    private fun octetsTable(nom: String): ByteArray =
        source.lignes(nom).joinToString("") { "${Ndjson.ligne(it)}\n" }.toByteArray()

    private fun ressourceTable(nom: String): RessourceExportee {
        // The table is serialised once and measured from those bytes, so size, hash and row count
        // describe the same content; rows are counted as their `\n` terminators.
        val contenu = octetsTable(nom)
        return RessourceExportee(
            nature = NatureRessource.TABLE,
            nom = nom,
            octets = contenu.size.toLong(),
            sha256 = sha256(contenu),
            lignes = contenu.count { it == '\n'.code.toByte() }.toLong()
        )
    }

    private fun ressourceFichier(nom: String, ouvrir: () -> InputStream): RessourceExportee {
        val digest = MessageDigest.getInstance("SHA-256")
        // Lecture complète du flux : l'empreinte se calcule au passage, la taille se compte.
        val octets = DigestInputStream(ouvrir(), digest).use { flux ->
            val tampon = ByteArray(65536)
            var total = 0L
            while (true) {
                // read returns -1 only at end of stream; the loop drains it so the digest sees
                // every byte.
                val lus = flux.read(tampon)
                if (lus < 0) break
                total += lus
            }
            total
        }
        // The digest is read only after the stream has been drained and closed.
        return RessourceExportee(NatureRessource.FICHIER, nom, octets, hex(digest.digest()))
    }

    companion object {
        /** Le `SHA-256` du JSON du manifeste. */
        fun empreinte(m: Manifeste): String = sha256(m.versJson().toByteArray())

        private fun sha256(b: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(b))

        /** Minuscules, deux chiffres par octet. */
        private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    }
}
