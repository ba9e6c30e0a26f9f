/*
 * Holds one pickable audio route: id, shown name, kind and symbol.
 */
package com.selbelor.meet.call

data class AudioOutputOption(
    val id: String,          // "speaker" | "receiver" | port uid
    val name: String,
    val kind: Kind,
    val symbol: String
) {
    enum class Kind { receiver, speaker, device }
}
