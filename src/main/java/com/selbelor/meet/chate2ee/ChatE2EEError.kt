/*
 * An exception whose message, string form and equality all come from its reason text.
 */
package com.selbelor.meet.chate2ee

class ChatE2EEError(val reason: String) : Exception(reason) {
    override fun toString() = reason

    override fun equals(other: Any?) = other is ChatE2EEError && other.reason == reason
    override fun hashCode() = reason.hashCode()
}
