/*
 * Models each message the page sends to the edit session. Ready and Error stand alone, while every
 * other kind carries the view number v it was sent under, along with its bytes, strings or list
 * model. DocsEditSession.handle dispatches on the subclass and drops any message whose view no
 * longer matches its own.
 */
package com.selbelor.meet.docs

sealed class DocsInbound {
    object Ready : DocsInbound()
    data class Error(val code: String) : DocsInbound()
    /**
     * Arrays compare by identity, so the classes holding byte arrays write equals and hashCode
     * over the array contents themselves instead of being data classes.
     */
    class Change(val v: Int, val u: ByteArray) : DocsInbound() {
        override fun equals(other: Any?): Boolean = other is Change && other.v == v && other.u.contentEquals(u)
        override fun hashCode(): Int = v * 31 + u.contentHashCode()
    }
    class Batch(val v: Int, val batch: Long, val u: ByteArray) : DocsInbound() {
        override fun equals(other: Any?): Boolean = other is Batch && other.v == v && other.batch == batch && other.u.contentEquals(u)
        override fun hashCode(): Int = (v * 31 + batch.hashCode()) * 31 + u.contentHashCode()
    }
    class Snapshot(val v: Int, val u: ByteArray, val sv: ByteArray) : DocsInbound() {
        override fun equals(other: Any?): Boolean = other is Snapshot && other.v == v && other.u.contentEquals(u) && other.sv.contentEquals(sv)
        override fun hashCode(): Int = (v * 31 + u.contentHashCode()) * 31 + sv.contentHashCode()
    }
    data class Verdict(val v: Int, val snap: String, val ok: Boolean) : DocsInbound()
    class Aware(val v: Int, val a: ByteArray, val h: ByteArray) : DocsInbound() {
        override fun equals(other: Any?): Boolean = other is Aware && other.v == v && other.a.contentEquals(a) && other.h.contentEquals(h)
        override fun hashCode(): Int = (v * 31 + a.contentHashCode()) * 31 + h.contentHashCode()
    }
    data class Title(val v: Int, val title: String) : DocsInbound()
    data class ListUpdate(val v: Int, val model: DocsListModel) : DocsInbound()
    data class Link(val v: Int, val href: String) : DocsInbound()

    /**
     * The view a message belongs to, or null for Ready and Error, which handle acts on before it
     * compares views.
     */
    val view: Int?
        get() = when (this) {
            is Ready, is Error -> null
            is Change -> v
            is Batch -> v
            is Snapshot -> v
            is Verdict -> v
            is Aware -> v
            is Title -> v
            is ListUpdate -> v
            is Link -> v
        }
}
