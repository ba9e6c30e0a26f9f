package com.selbelor.meet.chate2ee

public enum class ChatKind {
    post, edit, delete,
    react, vote, close,
    pin, doc, docsnap, docaware, wf,
    ai;

    /**
     * The raw value is the case name, so renaming a case changes the strings that `of` accepts.
     */
    public val rawValue: String
        get() = name

    public fun isDocument(): Boolean = when (this) {
        doc, docsnap, docaware -> true
        else -> false
    }

    public companion object {
        /** Looks up a kind by its raw name; null when `raw` names no kind. */
        public fun of(raw: String?): ChatKind? = entries.firstOrNull { it.name == raw }
    }
}
