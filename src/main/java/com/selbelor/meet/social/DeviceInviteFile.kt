package com.selbelor.meet.social

import com.selbelor.meet.core.InviteCode
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.RelaySettings
import com.selbelor.meet.crypto.DeviceKey
import com.selbelor.meet.crypto.SecKey
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * The device .lucidinvite file: carries one device's seed certificate
 * and key, the CA and the relay settings. [write] saves it and returns
 * it beside the share code.
 */
object DeviceInviteFile {
    /** The directory that holds the invites folder; must be set
     *  before [folder] is used. */
    @Volatile
    var root: File? = null
    @JvmName("setRootDir") fun setRoot(dir: File) { root = dir }

    val folder: File
        get() {
            val files = root
                ?: error("DeviceInviteFile.root was not set")
            return File(files, "Lucid Meet Invites").also { it.mkdirs() }
        }

    /** Write the device invite file and return it beside the share
     *  code. The file name depends on the label, so an existing file
     *  with the same label is replaced. Throws MeetError.Message when
     *  the key can't be exported or the file can't be written. */
    fun write(
        name: String,
        email: String,
        relay: RelaySettings,
        key: SecKey,
        certDER: ByteArray,
        caDER: ByteArray,
        chainDER: List<ByteArray> = emptyList(),
        expires: Instant,
        label: String,
        origin: String = "device",
        now: Instant = Instant.now(),
    ): Pair<File, String> {
        val pkcs8 = DeviceKey.exportPKCS8(key)
            ?: throw MeetError.Message(
                "The new device's key could not be exported.",
            )
        val b64 = Base64.getEncoder()
        val relayEntry = sortedMapOf<String, Any>(
            "server" to relay.server,
            "port" to relay.port,
        )
        // Omitted when empty or the same as the server.
        if (relay.address.isNotEmpty() &&
            relay.address != relay.server
        ) {
            relayEntry["address"] = relay.address
        }
        val fields = sortedMapOf<String, Any>(
            "kind" to "lucid-meet-invite",
            "v" to 3,
            "origin" to origin,
            "name" to name.trim(),
            "email" to email.trim().lowercase(),
            "relay" to relayEntry,
            "seed_cert" to b64.encodeToString(certDER),
            "seed_key" to b64.encodeToString(pkcs8),
            "ca" to b64.encodeToString(caDER),
            "issued" to iso.format(now),
            "expires" to iso.format(expires),
        )
        if (chainDER.isNotEmpty()) {
            fields["chain"] = chainDER.map { b64.encodeToString(it) }
        }
        val data = pretty.encodeToString(
            JsonElement.serializer(), JSONSerialization.element(fields)
        ).encodeToByteArray()
        // The share code is encoded from the fields themselves, not
        // from the pretty-printed file.
        val share = InviteCode.encode(
            JSONSerialization.data(fields)
        )
        val slug = safeName(label).ifEmpty { "device" }
        val file = File(
            folder, "Lucid Meet invite $slug.lucidinvite"
        )
        // Write to a sibling temp file, then rename it over the target.
        val temp = File(folder, "${file.name}.tmp")
        temp.writeBytes(data)
        if (!temp.renameTo(file)) {
            // The rename may not overwrite — delete the target and retry once.
            file.delete()
            if (!temp.renameTo(file)) {
                throw MeetError.Message(
                    "The invite file could not be written."
                )
            }
        }
        return file to share
    }

    private val iso: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .withZone(ZoneOffset.UTC)

    private val pretty = Json { prettyPrint = true; prettyPrintIndent = "  " }

    /** The label with every character that is not a letter or digit
     *  turned into a space, split and rejoined with single spaces. */
    fun safeName(label: String): String {
        val out = StringBuilder()
        for (cp in label.codePoints()) {
            if (Character.isLetterOrDigit(cp)) {
                out.appendCodePoint(cp)
            } else {
                out.append(' ')
            }
        }
        return out.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    }

}
