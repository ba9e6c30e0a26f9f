package com.selbelor.meet.core

import android.os.Build
import com.selbelor.meet.chate2ee.ChatE2EE

/**
 * This phone as one device of its owner: the id baked into its certificate, the label it is
 * known by, and the client name it gives the relay.
 */
object ThisDevice {
    private const val idKey = "this_device_id"
    private const val labelKey = "this_device_label"

    @Volatile private var systemName = ""

    /** The name the system gives this phone; the label until one is chosen. */
    fun setSystemName(name: String) { systemName = clean(name) }

    /** 16 lowercase hex digits, made once and then kept. */
    val id: String
        @Synchronized get() = Defaults.standard.string(idKey)?.takeIf { ChatE2EE.isHex(it, 8) }
            ?: ChatE2EE.hex(ChatE2EE.randomBytes(8)).also { Defaults.standard.set(idKey, it) }

    /** The chosen label, else the system name, else the model. Set values are kept cleaned. */
    var label: String
        get() = Defaults.standard.string(labelKey)?.takeIf { it.isNotEmpty() }
            ?: systemName.ifEmpty { clean(Build.MODEL ?: "") }
        set(value) { Defaults.standard.set(labelKey, clean(value)) }

    /** What this app reports itself as when it joins a room. */
    val client: String get() = "android/${AppVersion.installed}"

    /** [s] without control and format characters, each run of whitespace one space, trimmed. */
    fun clean(s: String): String {
        val out = StringBuilder()
        for (cp in s.codePoints()) {
            when {
                Character.isWhitespace(cp) || Character.isSpaceChar(cp) -> out.append(' ')
                Character.getType(cp) == Character.CONTROL.toInt() ||
                    Character.getType(cp) == Character.FORMAT.toInt() -> {}
                else -> out.appendCodePoint(cp)
            }
        }
        return out.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    }
}
