package com.selbelor.meet.core

/** What a phone leg forces on a call: its kind and the phone callers on it. */
data class PhoneStay(
    val kind: String, // "personal" or "meeting"
    val callers: List<PhoneCaller>,
) {
    val meeting: Boolean get() = kind == "meeting"
    /**
     * Callers sharing an identity collapse to one entry.
     */
    val identities: Set<String> get() = callers.map { it.identity }.toSet()

    companion object {
        /** The stay, when the answer carries a phone section and the call runs
         * on the SFU without required end-to-end encryption. Null otherwise. */
        fun from(answer: Map<String, Any?>): PhoneStay? {
            val phone = answer["phone"] as? Map<*, *> ?: return null
            val e2ee = answer["e2ee"] as? Map<*, *> ?: return null
            // Only an explicit false for "required" passes. A missing or non-boolean value returns
            // null, as does any media other than "sfu".
            if (e2ee["required"] != false || answer["media"] != "sfu") return null
            return PhoneStay(
                kind = if (phone["kind"] == "meeting") "meeting" else "personal",
                callers = PhoneCaller.list(phone["callers"]),
            )
        }
    }
}
