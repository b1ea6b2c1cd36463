package fr.talraria.aceradios.lecture

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Diagnostic de la chaîne audio :
 *   - quelle sortie audio est active : haut-parleur du téléphone, casque filaire, Bluetooth… ;
 *   - si le flux PCM copié pour la reconnaissance reçoit quelque chose, et depuis quand ;
 *   - les remises à zéro de la chaîne audio.
 *
 * Trace interne bornée.
 */
object DiagnosticAudio {

    private const val MAX = 100
    private val heure = DateTimeFormatter.ofPattern("HH:mm:ss")
    private val lignes = ArrayDeque<String>()

    /**
     * Fournisseur d'une ligne supplémentaire ajoutée telle quelle à [etat].
     * Vide par défaut.
     */
    @Volatile
    var ligneSonie: () -> String = { "" }

    /** Ajoute une ligne datée à la trace. */
    @Synchronized
    fun noter(message: String) {
        // If formatting the time fails, the line is still recorded with an empty time.
        val h = runCatching { LocalTime.now().format(heure) }.getOrDefault("")
        lignes.addLast("$h $message")
        // Keeps at most MAX lines, dropping the oldest first.
        while (lignes.size > MAX) lignes.removeFirst()
    }

    /** Trace complète, lignes les plus anciennes en tête. */
    @Synchronized
    fun texte(): String = lignes.joinToString("\n")

    /** Libellé français d'un type de sortie audio. */
    fun nomType(t: Int): String = when (t) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "haut-parleur"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "écouteur interne"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "casque filaire (avec micro)"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "casque filaire"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth (A2DP)"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth (SCO, appel)"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth LE (casque)"
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "Bluetooth LE (enceinte)"
        AudioDeviceInfo.TYPE_BLE_BROADCAST -> "Bluetooth LE (diffusion)"
        AudioDeviceInfo.TYPE_HEARING_AID -> "aide auditive"
        AudioDeviceInfo.TYPE_HDMI -> "HDMI"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "casque USB"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "sortie USB"
        else -> "type $t"
    }

    /**
     * Vrai si le type de sortie est une sortie « personnelle » comparable à un casque
     * (casque filaire, Bluetooth, USB, aide auditive).
     */
    fun estCasque(t: Int): Boolean = t in setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
    )

    /**
     * Sortie audio active pour la lecture média, ou à défaut la sortie connue la plus
     * « personnelle ».
     */
    fun sortie(context: Context): AudioDeviceInfo? {
        val am = context.getSystemService(AudioManager::class.java) ?: return null
        // getAudioDevicesForAttributes exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            // Sortie réellement retenue par le système pour la lecture média.
            runCatching {
                val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                val mediaType = am.getAudioDevicesForAttributes(attrs).firstOrNull()?.type
                if (mediaType != null) {
                    // This return leaves sortie() itself, because runCatching is inline. If no
                    // listed output has the routed type, the result is null and the fallback below
                    // is skipped. A thrown exception, or an empty routing list, falls through to
                    // the fallback.
                    return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                        .firstOrNull { it.type == mediaType }
                }
            }
        }
        // Repli : sortie connue la plus « personnelle » (casque plutôt que haut-parleur).
        val sorties = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        // Priority is a headset-like output, then the built-in speaker, then any output. Null is
        // returned only when no outputs exist.
        return sorties.firstOrNull { estCasque(it.type) }
            ?: sorties.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?: sorties.firstOrNull()
    }

    /** Vrai si la sortie active est de type « personnelle » (cf. [estCasque]). */
    fun casque(context: Context): Boolean = sortie(context)?.let { estCasque(it.type) } == true

    /** État de la chaîne de reconnaissance, périphérique compris. */
    fun etat(context: Context, maintenantMs: Long = SystemClock.elapsedRealtime()): String {
        val sortie = sortie(context)
        val pcm = CapturePcm
        // Assumes 2 bytes per sample. The value 1 prevents division by zero when canaux is 0.
        // Stereo gives 4, so 176400 copied bytes read as 44100 samples.
        val canal = (pcm.canaux * 2).coerceAtLeast(1)
        // A value of 0 means no buffer yet, shown as "jamais".
        val derniere = pcm.dernierTamponMs.takeIf { it > 0 }
        val depuis = if (derniere == null) "jamais"
        else "il y a ${(maintenantMs - derniere) / 1000} s"
        // Échantillons copiés : octets divisés par (canaux × 2 octets).
        val tampons = pcm.octetsCopies / canal
        val bufferS = pcm.secondes()
        val formatTxt =
            if (pcm.frequence > 0) "${pcm.frequence} Hz, ${pcm.canaux} canaux, " else ""
        // Active only if 16-bit copy is on and a buffer arrived less than 3 s ago. While
        // dernierTamponMs is 0, the gap is the whole uptime, so this normally reads inactive.
        val copie = if (pcm.pcm16Actif && maintenantMs - pcm.dernierTamponMs < 3000L) "active" else "inactive"

        return buildString {
            // A blank product name is omitted instead of showing empty quotes.
            append("Sortie : ").append(sortie?.let { nomType(it.type) + (it.productName?.toString()?.takeIf { s -> s.isNotBlank() }?.let { p -> " « $p »" } ?: "") } ?: "inconnue")
            append("\nCopie du son pour la reconnaissance : ").append(copie)
            append("\nFormat : ").append(formatTxt).append(pcm.nomEncodage(pcm.encodage))
            append("\nÉchantillons copiés : ").append(tampons)
                .append(" (dernier tampon ").append(depuis).append(")")
                .append(" · dans le tampon : %.1f s".format(bufferS))
            append("\nRemises à zéro de la chaîne audio : ").append(pcm.remises)
            if (pcm.ignores > 0) append(" · tampons non copiés (format) : ").append(pcm.ignores)
            // Ligne supplémentaire fournie par l'app, ajoutée si non vide.
            val sonie = ligneSonie()
            if (sonie.isNotEmpty()) append("\n").append(sonie)
        }
    }

    @Volatile
    private var rappel: AudioDeviceCallback? = null

    /**
     * S'abonne aux changements du périphérique de sortie (branchement d'un casque, Bluetooth…)
     * pour les noter dans la trace.
     * Idempotent ; [arreter] se désabonne.
     */
    fun suivre(context: Context) {
        // Only the first call registers a callback, so repeated calls do not duplicate trace
        // lines.
        if (rappel != null) return
        val am = context.getSystemService(AudioManager::class.java) ?: return
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                // The callback also reports inputs such as microphones, and isSink keeps only
                // outputs.
                addedDevices?.filter { it.isSink }?.forEach { noter("sortie branchée : ${nomType(it.type)}") }
                noter("sortie actuelle : ${sortie(context)?.let { nomType(it.type) } ?: "inconnue"}")
            }
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                removedDevices?.filter { it.isSink }?.forEach { noter("sortie débranchée : ${nomType(it.type)}") }
                noter("sortie actuelle : ${sortie(context)?.let { nomType(it.type) } ?: "inconnue"}")
            }
        }
        // Registration immediately reports the outputs already connected, so the trace starts with
        // them. A null handler delivers callbacks on the main looper.
        am.registerAudioDeviceCallback(cb, null)
        rappel = cb
    }

    /** Se désabonne du suivi de la sortie audio ([suivre]). */
    fun arreter(context: Context) {
        rappel?.let { cb ->
            context.getSystemService(AudioManager::class.java)?.unregisterAudioDeviceCallback(cb)
        }
        // Cleared even when AudioManager is unavailable, so a later suivre() can register again.
        rappel = null
    }
}
