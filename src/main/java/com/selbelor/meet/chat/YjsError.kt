/*
 * Decode error whose equality uses both reason and code, so separately built errors compare equal;
 * tooLarge builds a fresh instance on each access, with code too_large.
 */
package com.selbelor.meet.chat

/** Decode failure: [reason] is the message, [code] classifies it. */
class YjsError(val reason: String, val code: String = "malformed") : Exception(reason) {
    override fun equals(other: Any?): Boolean =
        other is YjsError && other.reason == reason && other.code == code

    override fun hashCode(): Int = reason.hashCode() * 31 + code.hashCode()

    override fun toString(): String = reason

    companion object {
        val tooLarge: YjsError
            get() = YjsError("This canvas is too large to change here.", "too_large")
    }
}
