/*
 * Replays a conversation's membership log in order and rebuilds its current member, admin,
 * linked-app and archive state, failing on the first entry that breaks the hash chain, moves time
 * backward, is malformed, breaks a role rule or fails the caller's signature check. Each entry
 * goes through shapeOK (stateless bounds), then apply (which mutates the shared ChatLogState),
 * then verify. apply hands the service ops to applyService, which checks org policies from
 * ChatLogRules. Any failure aborts the whole replay, so a partly changed state is never returned.
 * A pinned head guards against a rewritten or shortened log.
 */
package com.selbelor.meet.chate2ee

/**
 * The signed membership log — replay verifier. Takes the relayed log
 * entries, checks the hash chain + signatures + role rules, and yields the
 * CURRENT state.
 *
 * Capacity: MAX_MEMBERS live members (app and archive members count too).
 */
object ChatLog {

    /**
     * Each variant except Rollback carries the seq of the entry that failed; Rollback concerns the
     * pinned head as a whole.
     */
    sealed class Failure : Exception() {
        data class Broken(val seq: Long) : Failure()
        data class BadEntry(val seq: Long) : Failure()
        data class TimeWentBack(val seq: Long) : Failure()
        data object Rollback : Failure()
    }

    /**
     * Replay entries in seq order. `pinned` = the last accepted head
     * {seq, hash} for this cid: the replay must reproduce that hash at that
     * seq and reach at least that seq, else `Failure.Rollback`.
     */
    fun replay(
        cid: String,
        entries: List<ChatLogEntry>,
        pinned: ChatE2EE.Head? = null,
        rules: ChatLogRules = ChatLogRules(),
        verify: (ChatLogEntry, ByteArray) -> Boolean,
    ): Result<ChatLogState> {
        // With no entries the loop never runs, and the fresh state is returned unless a pinned
        // head is present and lies beyond its head.
        val st = ChatLogState()
        // The chain starts at seq 1 with prev equal to zeroHash. Each accepted entry advances both
        // expectations.
        var expectPrev = ChatE2EE.zeroHash
        var expectSeq = 1L

        for (e in entries) {
            // Example: seqs 1, 2, 4 fail at the third entry with Broken(4), and so does any entry
            // whose prev is not the hash of the one before it.
            if (e.seq != expectSeq || !e.prev.contentEquals(expectPrev)) {
                return Result.failure(Failure.Broken(e.seq))
            }
            // Equal timestamps pass; only a strictly earlier ts fails.
            if (e.ts < st.lastTS) return Result.failure(Failure.TimeWentBack(e.seq))
            // The same cid-bound bytes feed both the signature check and the chain hash.
            val signed = e.signedBytes(cid)

            // Entries past the pinned head are being verified for the first time.
            val firstVerification = pinned != null && e.seq > pinned.seq
            // shapeOK runs first so apply only sees well-formed entries. apply mutates st before
            // verify runs, which is harmless because a false result returns at once.
            if (!shapeOK(e) || !apply(e, st, rules, firstVerification) || !verify(e, signed)) {
                return Result.failure(Failure.BadEntry(e.seq))
            }

            // This digest is both the prev the next entry must carry and the new head hash.
            expectPrev = ChatE2EE.sha256(signed)
            st.lastTS = e.ts
            st.head = ChatE2EE.Head(e.seq, expectPrev)
            // At the pinned seq the recomputed hash must match exactly. A different entry there
            // means the log was rewritten.
            if (pinned != null && pinned.seq == e.seq) {
                if (!pinned.hash.contentEquals(expectPrev)) {
                    return Result.failure(Failure.Rollback)
                }
            }
            expectSeq += 1
        }
        // A log that ends short of the pin is also a rollback: pinned seq 7 with only 5 entries
        // fails.
        if (pinned != null && pinned.seq > st.head.seq) {
            return Result.failure(Failure.Rollback)
        }
        return Result.success(st)
    }

    /** Per-entry shape bounds — pure, no state. */
    private fun shapeOK(e: ChatLogEntry): Boolean {
        if (!ChatE2EE.validCounter(e.seq)) return false
        if (e.op !in ChatLogEntry.ops) return false
        if (!ChatE2EE.validPrincipal(e.by)) return false
        if (!ChatE2EE.isHex(e.byDevice, 8)) return false
        // JS_SAFE is 2^53−1, the largest integer a double holds exactly.
        if (e.ts > JS_SAFE) return false
        if (e.prev.size != 32) return false
        if (!e.who.all { ChatE2EE.validPrincipal(it) }) return false
        // Duplicates are rejected, e.g. who = [a, a]; the same holds for admins below.
        if (e.who.toSet().size != e.who.size) return false
        if (!e.admins.all { ChatE2EE.validPrincipal(it) }) return false
        if (e.admins.toSet().size != e.admins.size) return false
        // A policy digest is present exactly when the op is a policy op, and such ops name exactly
        // one principal.
        if ((e.op in ChatLogEntry.policyOps) != (e.policy != null)) return false
        if (e.policy != null && e.policy.size != 32) return false
        if (e.op in ChatLogEntry.policyOps && e.who.size != 1) return false
        // Genesis ops are allowed only at seq 1, with a known kind and at least one principal. A
        // baseline may not carry admins.
        if (e.op == "create" || e.op == "baseline") {
            return e.seq == 1L &&
                e.kind in setOf("public", "private", "group") &&
                e.who.isNotEmpty() &&
                (e.op == "create" || e.admins.isEmpty())
        }
        // Post-genesis shape is closed too.
        if (e.seq <= 1L || e.kind.isNotEmpty() || e.bridgeable || e.admins.isEmpty() == false) {
            return false
        }
        // A confirm names no principals; every other op must name at least one.
        if (e.op == "confirm") return e.who.isEmpty()
        // Membership ops must touch at least one principal.
        return e.who.isNotEmpty()
    }

    /** One log entry against the replay state. Also enforces the op role rules. */
    private fun apply(
        e: ChatLogEntry,
        st: ChatLogState,
        rules: ChatLogRules,
        firstVerification: Boolean,
    ): Boolean {
        // byMember and byAdmin reflect the state before this entry is applied.
        val target = e.who.toSet()
        val byMember = e.by in st.members
        val byAdmin = e.by in st.admins
        fun kinds(set: Collection<String>) = set.map(ChatMemberKind::of)

        // A service is never its own authority: only persons sign ops other
        // than leave.
        if (e.op != "leave" && ChatMemberKind.of(e.by) != ChatMemberKind.person) {
            return false
        }

        // No op may name an AI app.
        if (e.who.any { rules.isAIApp(it) }) return false
        // An archive can only enter through the archive op, never through add.
        if (e.op == "add" && kinds(e.who).contains(ChatMemberKind.archive)) return false
        // Role-bearing ops name persons only.
        if (e.op == "baseline" || e.op == "create" ||
            e.op == "unadmin" || e.op == "admin") {
            if (kinds(e.who).any { it != ChatMemberKind.person }) return false
            if (e.admins.any { ChatMemberKind.of(it) != ChatMemberKind.person }) {
                return false
            }
        }

        // Most branches fall through to the genesis overwrite and the capacity check. Confirm and
        // the service ops return directly.
        when (e.op) {
            "baseline" -> {
                // The baseline signer must be among the named principals.
                if (target.contains(e.by) && e.admins.isEmpty()) {
                    st.baselineBy = e.by
                    st.baselineTS = e.ts
                    st.since = e.ts
                } else return false
            }
            "create" -> {
                // The creator must be among the named principals, and so must every admin.
                if (target.contains(e.by) && target.containsAll(e.admins)) {
                    st.creator = e.by
                    st.since = e.ts
                } else return false
            }
            "add" -> {
                if (!st.mayAdd(e.by)) return false
                // A principal who is already a member is rejected, so an add never repeats anyone.
                if (target.any { it in st.members }) return false
                st.members = st.members union target
                // An app added as a member leaves the linked set and starts
                // its service clock.
                for (principal in e.who) {
                    if (ChatMemberKind.of(principal) == ChatMemberKind.app) {
                        st.linked = st.linked - principal
                        st.serviceSince = st.serviceSince + (principal to e.ts)
                        // Adding an app also records the seq as the latest role or removal change.
                        st.roleOrRemovalAt = e.seq
                    }
                }
            }
            "remove" -> {
                if (kinds(e.who).contains(ChatMemberKind.archive)) return false
                val appOnly = e.who.all {
                    ChatMemberKind.of(it) == ChatMemberKind.app
                }
                // A non-admin may remove only itself, or a list made up entirely of apps. In every
                // case the signer must still be a member.
                if (!byAdmin && e.who != listOf(e.by) && !appOnly) return false
                if (!byMember) return false
                if (!st.members.containsAll(target)) return false
                st.members = st.members - target
                st.admins = st.admins - target
                st.serviceSince = st.serviceSince - target
                st.roleOrRemovalAt = e.seq
            }
            "join" -> {
                // Joining is self-service only, in a public chat, by a non-member.
                if (st.kind == "public" && e.who == listOf(e.by) && !byMember) {
                    st.members = st.members + e.by
                } else return false
            }
            "leave" -> {
                // A member leaves only by itself, dropping any role it held.
                if (e.who == listOf(e.by) && byMember) {
                    st.members = st.members - e.by
                    st.admins = st.admins - e.by
                    st.archives = st.archives - e.by
                    st.serviceSince = st.serviceSince - e.by
                    st.roleOrRemovalAt = e.seq
                } else return false
            }
            "unadmin" -> {
                // Every target must currently be an admin. An admin may also drop its own role.
                if (byAdmin && st.admins.containsAll(target)) {
                    st.admins = st.admins - target
                    st.roleOrRemovalAt = e.seq
                } else return false
            }
            "admin" -> {
                if (byAdmin && st.members.containsAll(target)) {
                    // Granting admin to someone who already holds it is rejected.
                    if (target.any { it in st.admins }) return false
                    st.admins = st.admins union target
                    st.roleOrRemovalAt = e.seq
                } else return false
            }
            "confirm" -> {
                if (!byMember) return false
                // A repeated confirm is accepted but recorded only once.
                if (e.by !in st.confirmedBy) {
                    st.confirmedBy = st.confirmedBy + e.by
                }
                return true
            }
            "link_app", "unlink_app", "archive", "unarchive" -> {
                return applyService(e, st, rules, firstVerification)
            }
            else -> return false
        }
        // Genesis replaces members and admins wholesale with the entry's lists, after the branch
        // checks above have passed.
        if (e.op == "create" || e.op == "baseline") {
            st.members = target
            st.admins = e.admins.toSet()
            st.kind = e.kind
            st.bridgeable = e.bridgeable
        }
        // Capacity is checked after every op. An add that brings the count to 1001 makes the entry
        // invalid.
        return st.members.size <= MAX_MEMBERS
    }

    private fun applyService(
        e: ChatLogEntry,
        st: ChatLogState,
        rules: ChatLogRules,
        firstVerification: Boolean,
    ): Boolean {
        // The first named principal is the service. An empty list is rejected, and every service
        // op needs a member signer.
        val service = e.who.firstOrNull() ?: return false
        if (e.by !in st.members) return false
        val serviceKind = ChatMemberKind.of(service)
        val target = e.who.toSet()
        val appOnly = e.who.all {
            ChatMemberKind.of(it) == ChatMemberKind.app
        }

        when (e.op) {
            "link_app" -> {
                // Only apps that are neither members nor already linked may be linked. Their
                // service clock starts at the link time.
                if (!appOnly) return false
                if (target.any { it in st.members }) return false
                if (target.any { it in st.linked }) return false
                if (!st.mayAdd(e.by)) return false
                st.linked = st.linked union target
                for (principal in e.who) {
                    st.serviceSince = st.serviceSince + (principal to e.ts)
                }
            }

            "unlink_app" -> {
                // Unlinking needs every named app to be linked, and it also clears their service
                // clock.
                if (!appOnly || !st.linked.containsAll(target)) return false
                st.linked = st.linked - target
                st.serviceSince = st.serviceSince - target
            }

            "archive" -> {
                val policyDigest = e.policy
                // Archiving needs an archive-kind principal that is not yet a member, plus a
                // policy digest.
                if (serviceKind != ChatMemberKind.archive ||
                    service in st.members || policyDigest == null
                ) return false
                // Entries up to the kept seq skip the org policy checks.
                if (rules.kept < e.seq) {
                    val persons = st.members.filter {
                        ChatMemberKind.of(it) == ChatMemberKind.person
                    }
                    // An unknown digest rejects the entry. issued and expires are in seconds and
                    // ts is in milliseconds, so an issued value of 1000 makes 400_000 the earliest
                    // ts. The expiry bound is exclusive.
                    val orgPolicy = rules.policy(policyDigest) ?: return false
                    // The policy must name this service as its archive principal and must cover
                    // the signer.
                    if (orgPolicy.archive?.principal != service || !orgPolicy.covers(e.by)) {
                        return false
                    }
                    // The policy must cover at least one person member.
                    if (persons.none { orgPolicy.covers(it) }) return false
                    // Valid from 10 minutes before issue until expiry.
                    if (e.ts < orgPolicy.issued * 1000L - 600_000L ||
                        e.ts >= orgPolicy.expires * 1000L ||
                        !ChatLogRules.namesAcceptablePolicy(
                            orgPolicy,
                            rules.newest(orgPolicy.org),
                            firstVerification,
                        )
                    ) return false
                }
                // The digest is recorded so that unarchive can later look up the policy the
                // archive was admitted under.
                st.members = st.members + service
                st.archives = st.archives + (service to policyDigest)
                st.serviceSince = st.serviceSince + (service to e.ts)
            }

            "unarchive" -> {
                // recorded is the digest stored when this archive was admitted.
                val recorded = st.archives[service]
                val nextPolicy = e.policy
                if (serviceKind != ChatMemberKind.archive ||
                    service !in st.members || recorded == null || nextPolicy == null
                ) return false
                // Entries up to the kept seq skip the org policy checks.
                if (rules.kept < e.seq) {
                    val current = rules.policy(recorded) ?: return false
                    val persons = st.members.filter {
                        ChatMemberKind.of(it) == ChatMemberKind.person
                    }
                    // Reusing the recorded digest is allowed only once no person member is
                    // covered. Otherwise the new digest must name a successor policy.
                    if (nextPolicy.contentEquals(recorded)) {
                        // Same policy: allowed only once it covers no person member.
                        if (persons.any { current.covers(it) }) return false
                    } else {
                        // A successor policy: same org, higher seq, new archive ref.
                        val successor = rules.policy(nextPolicy) ?: return false
                        // Example: a current policy at seq 3 can be followed by one at seq 4 from
                        // the same org with a different archiveRef.
                        if (successor.org != current.org ||
                            successor.seq <= current.seq ||
                            successor.archiveRef == current.archiveRef
                        ) return false
                    }
                }
                st.members = st.members - service
                st.archives = st.archives - service
                st.serviceSince = st.serviceSince - service
            }

            else -> return false
        }

        // Link and unlink do not move the role or removal marker; archive and unarchive do.
        if (e.op == "archive" || e.op == "unarchive") st.roleOrRemovalAt = e.seq
        return st.members.size <= MAX_MEMBERS
    }

    private const val JS_SAFE: Long = 9_007_199_254_740_991

    /**
     * The limit applies to st.members, which includes archives and apps added as members.
     */
    private const val MAX_MEMBERS = 1000
}
