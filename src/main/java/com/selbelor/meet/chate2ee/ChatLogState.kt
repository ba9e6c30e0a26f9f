package com.selbelor.meet.chate2ee

// ===========================================================================
// The group membership log state.
// ===========================================================================
data class ChatLogState(
    var members: Set<String> = emptySet(),
    var admins: Set<String> = emptySet(),
    var kind: String = "",
    var bridgeable: Boolean = false,
    var creator: String = "",
    var head: ChatE2EE.Head = ChatE2EE.Head.none,
    var lastTS: Long = 0,
    var baselineBy: String? = null,           // who set the history baseline
    var baselineTS: Long = 0,
    var confirmedBy: List<String> = emptyList(),
    var since: Long = 0,
    var roleOrRemovalAt: Long = 0,
    var linked: Set<String> = emptySet(),
    var archives: Map<String, ByteArray> = emptyMap(),
    var serviceSince: Map<String, Long> = emptyMap() // domain -> since
) {
    companion object {
        // Room size cap.
        const val maxMembers = 1000
    }

    /**
     * Every member not classified as a person, so app and archive principals both count.
     * Recomputed on each read because members is mutable.
     */
    val serviceMembers: Set<String> get() = members.filter { ChatMemberKind.of(it) != ChatMemberKind.person }.toSet()

    /** Whether [who] may add members or link apps: in a private chat without a baseline only an admin, otherwise any member. */
    fun mayAdd(who: String): Boolean = if (kind == "private" && baselineBy == null) who in admins else who in members

    // Archives are compared by content, since ByteArray equality is by reference.
    override operator fun equals(other: Any?): Boolean =
        other is ChatLogState &&
            other.members == members &&
            other.admins == admins &&
            other.kind == kind &&
            other.bridgeable == bridgeable &&
            other.creator == creator &&
            other.head == head &&
            other.lastTS == lastTS &&
            other.baselineBy == baselineBy &&
            other.baselineTS == baselineTS &&
            other.confirmedBy == confirmedBy &&
            other.since == since &&
            other.roleOrRemovalAt == roleOrRemovalAt &&
            other.linked == linked &&
            other.serviceSince == serviceSince &&
            other.archives.keys == archives.keys &&
            archives.all { (k, v) -> other.archives[k]?.contentEquals(v) ?: false }

    /**
     * Hashes only a subset of the fields that equals compares, so equal states still hash alike.
     * Archives must stay out, since a ByteArray hashes by identity and would give equal states
     * different hashes.
     */
    override fun hashCode(): Int = listOf(members, admins, kind, creator, head, lastTS, since).hashCode()
}
