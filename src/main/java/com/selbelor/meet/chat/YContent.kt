package com.selbelor.meet.chat

/** Content held by a Yjs item. */
sealed class YContent {
    /** Deleted content; not countable. */
    object Deleted : YContent()

    object Doc : YContent()

    data class Embed(val value: YAny) : YContent()
    data class Format(val key: String, val value: YAny) : YContent()
    data class Type(val kind: YTypeKind) : YContent()
    data class Value(val value: YAny) : YContent()
    /**
     * Holds one UTF-16 code unit, so a surrogate pair takes two items.
     */
    data class CodeUnit(val unit: Char) : YContent()
    /**
     * Byte arrays compare by identity, so equality and hashing use contents instead.
     */
    class Binary(val bytes: ByteArray) : YContent() {
        override fun equals(other: Any?): Boolean = other is Binary && bytes.contentEquals(other.bytes)
        override fun hashCode(): Int = bytes.contentHashCode()
    }

    /** Deleted and format content do not count towards length. */
    val countable: Boolean
        get() = this !is Deleted && this !is Format
}
