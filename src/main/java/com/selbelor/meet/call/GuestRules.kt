package com.selbelor.meet.call

/** The "who set this rule" line on the lobby join card, generated from the policy labels. */
class GuestRules(value: Any?) {
    val fields: Map<String, String>
    val by: Map<String, String>

    init {
        // A value that is not a map gives no rules, so `line` is blank and `thirdPartySentence`
        // returns null.
        val obj = value as? Map<*, *> ?: emptyMap<String, Any>()
        // The "by" entry is kept apart from the rule fields, and non-string values are dropped. A
        // non-String key holding a String value throws ClassCastException.
        fields = obj.filterKeys { it != "by" }.mapNotNull { (k, v) -> if (v is String) ((k as String) to v) else null }.toMap()
        val byObj = obj["by"] as? Map<*, *> ?: emptyMap<String, Any>()
        by = byObj.mapNotNull { (k, v) -> if (v is String) ((k as String) to v) else null }.toMap()
    }

    /**
     * Equality uses the parsed maps, so two inputs that differ only in dropped non-string values
     * are equal.
     */
    override fun equals(other: Any?): Boolean = other is GuestRules && fields == other.fields && by == other.by
    override fun hashCode(): Int = fields.hashCode() * 31 + by.hashCode()

    val thirdPartyRefused: Boolean get() = fields["third_party_text"] == "refuse"
    /** The lobby is set to verified_bypass. */
    val lobbyBypass: Boolean get() = fields["lobby"] == "verified_bypass"

    /** The declined-translation explanation, or null when third-party text is not refused. Names who
     *  refuses and who set the rule, with the same attribution as the lobby card. */
    fun thirdPartySentence(name: String): String? {
        if (!thirdPartyRefused) return null
        // A rule with no recorded source is attributed to "the rules".
        val who = by["third_party_text"] ?: ""
        return "Read aloud and online translation are off for $name, by ${source(who)}."
    }

    /** "Rules: encrypted chat only, no captions, no large calls, by your hospital and the US government rules".
     *  Blank when no rule is set; sources dedupe in the order the rules appear. */
    val line: String
        get() {
            val rules = ArrayList<String>()
            val who = ArrayList<String>()
            fun add(text: String, field: String) {
                rules.add(text)
                val src = source(by[field] ?: "")
                // Each source is named once, in first-seen order. If chat and ai both come from
                // "org:X", the line ends "by X".
                if (src !in who) who.add(src)
            }
            if (fields["chat"] == "e2ee") add("encrypted chat only", "chat")
            if (fields["ai"] == "local") add("local AI only", "ai")
            // "local" and "off" share the ai field, so at most one of these two rules appears.
            if (fields["ai"] == "off") add("no AI", "ai")
            if (thirdPartyRefused) add("no online translation or cloud read-aloud", "third_party_text")
            if (fields["record"] == "refuse") add("no recording", "record")
            if (fields["captions"] == "off") add("no captions", "captions")
            if (fields["large_calls"] == "refuse") add("no large calls", "large_calls")
            // Blank rather than "Rules: , by " when no rule is set.
            if (rules.isEmpty()) return ""
            return "Rules: ${rules.joinToString(", ")}, by ${who.joinToString(" and ")}"
        }

    /**
     * In `source`, "org:X" becomes "X", and an unknown source is shown as given.
     */
    companion object {
        /** Who sets a rule, as a phrase for the join card. */
        fun source(by: String): String = when {
            by == "relay" -> "the relay"
            by == "gov-baseline" -> "the US government rules"
            by.startsWith("org:") -> by.drop(4)
            by == "host" -> "the host's organization"
            by == "other" -> "another organization in this call"
            by.isEmpty() -> "the rules"
            else -> by
        }
    }
}
