package com.selbelor.meet.core

/**
 * An invite offered by another contact.
 */
data class IncomingInvite(
    val id: String,
    val from: String,
    val fromName: String,
    val room: String,
    val ts: Double,
    val raw: Map<String, Any>,
) {
    /** The phone invite decoded from the `phone` entry of [raw], if any. */
    val phone: PhoneInvite? get() = PhoneInvite.from(raw["phone"])

    // equality by id alone, so list membership tracks offers exactly even when two carry the same payload
    override fun equals(other: Any?): Boolean = other is IncomingInvite && other.id == id
    /**
     * Hashes the id alone to match equals, so set and map lookups find an invite by id whatever
     * its payload.
     */
    override fun hashCode(): Int = id.hashCode()
}
