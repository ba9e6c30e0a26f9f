/*
 * Folds chat events into one winner per key, keeping the first event seen for a key unless a later
 * one outranks it. Pins share one slot per target, and reactions get one slot per emoji.
 */
package com.selbelor.meet.chate2ee

data class ChatFoldEvent(
    val principal: String, val target: String, val kind: ChatKind,
    val n: Long, val s: Long, val device: String, val mid: String, val payload: CJSON,
) {
    val key: String get() = when (kind) {
        ChatKind.pin -> "pin\n$target"
        ChatKind.react -> principal + "\n" + target + "\nreact\n" + (payload["emoji"]?.text ?: "")
        else -> principal + "\n" + target + "\n" + kind.rawValue
    }

    // true ⇔ self outranks other; on a full tie the already kept event stays
    fun beats(o: ChatFoldEvent): Boolean {
        val a: Long; val b: Long
        // Pins rank by s and other kinds by n. Ties go to the byte-greater device, then to the
        // byte-greater mid.
        if (kind == ChatKind.pin) { a = s; b = o.s } else { a = n; b = o.n }
        if (a != b) return a > b
        if (device != o.device) return ChatE2EE.byteLess(o.device, device)
        return ChatE2EE.byteLess(o.mid, mid)
    }

    companion object {
        fun fold(events: List<ChatFoldEvent>): Map<String, ChatFoldEvent> {
            val m = linkedMapOf<String, ChatFoldEvent>()
            for (e in events) {
                val cur = m[e.key]
                // A replaced winner keeps its key's first-insertion position in the linked map.
                if (cur == null || e.beats(cur)) m[e.key] = e
            }
            return m
        }
    }
}
