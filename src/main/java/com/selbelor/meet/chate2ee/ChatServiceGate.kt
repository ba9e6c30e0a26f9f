package com.selbelor.meet.chate2ee

/// The org-side send gate, looked at from the sender's end.
/// Sending asks who can read a message where it lands: every reader must be
/// allowed by a policy the sender received.
object ChatServiceGate {

    /** Your site's own setting: "none" when managed settings forbid any app or
     * archive reader, otherwise "org". */
    fun setting(
        managed: ManagedSettings
    ): String = if (managed.string("chat_service_readers") == "none") "none" else "org"

    /** Words about an org use the policy's label if one was received,
     * otherwise the org itself. */
    fun label(org: String, policies: Map<String, OrgPolicy>): String =
        policies[org]?.label ?: org

    data class Input(
        /** True for a direct message. A DM's archive coverage is checked through
         * `ownArchiveBundle` instead of `archiveMembers`, and any app with a
         * policy entry may read it. */
        var isDM: Boolean = false,
        /** Who can read this chat wherever it lands. */
        var readers: List<ChatServiceReader> = emptyList(),
        /** Your site's own published policy, if any. */
        var own: OrgPolicy? = null,
        /** What you know about each other org from what they've told you, keyed by org. */
        var policies: Map<String, OrgPolicy> = emptyMap(),
        var setting: String = "org",
        /** Principals already in this group chat; used to see whether your own
         * archive appliance has been added. Only consulted for group chats. */
        var archiveMembers: Set<String> = emptySet(),
        /** DM only: whether your own archive appliance's bundle is available. */
        var ownArchiveBundle: Boolean = false,
        /** Whether your own archive appliance's certificate has expired. */
        var ownArchiveExpired: Boolean = false,
    )

    /**
     * Tests whether a message may be sent to the given readers.
     * Returns a human reason, readable by a user, so the composer can say why.
     */
    fun verdict(i: Input): ChatSendVerdict {
        val managed = i.setting
        val own = i.own
        val archive = own?.archive
        val ownLabel = own?.label
        val mine = i.readers

        /**
         * "none" blocks only when there is at least one reader; with no readers the archive checks
         * still apply.
         */
        if (mine.isNotEmpty() && managed == "none") {
            return ChatSendVerdict.ReadOnly(
                "Your organization does not allow sending where an app or archive can read."
            )
        }

        val appReaders = mine.filter { it.kind == ChatMemberKind.app }
        val archiveReaders = mine.filter { it.kind == ChatMemberKind.archive }

        for (reader in archiveReaders) {
            // With no own policy, no org matches and externalArchives is null, so every archive
            // reader blocks.
            if (reader.org == i.own?.org) continue
            if (i.own?.externalArchives == "allow") continue
            ChatPC1Words.externalArchive(label(reader.org, i.policies), ownLabel).let {
                return ChatSendVerdict.ReadOnly(it)
            }
        }

        for (reader in appReaders) {
            // Same-org apps are described by your own policy, others by their org's.
            val entry = if (reader.org == i.own?.org) {
                i.own
            } else i.policies[reader.org]
            val app = entry?.app(reader.principal)
            // Without a policy name, "bot@x" shows as "bot"; a principal with no "@" is shown
            // whole.
            val appName = app?.name ?: reader.principal.substringBefore("@")

            // With no own policy, every app counts as external and is never granted, so the first
            // app blocks.
            if (reader.org != i.own?.org) {
                val externallyGranted = i.own?.externalApps?.contains(reader.principal) == true
                if (!externallyGranted) {
                    return ChatSendVerdict.ReadOnly(
                        ChatPC1Words.externalApp(label(reader.org, i.policies), appName, ownLabel)
                    )
                }
            }

            // An app with no entry in the deciding policy always blocks. A DM accepts any listed
            // app; in a group, a linked app needs exactly the "mentions" scope and an unlinked one
            // must read everything.
            val ok = app != null && if (i.isDM) true else if (reader.linked) {
                app.scope == "mentions"
            } else app.readsEverything
            if (!ok) {
                val scope = entry?.label ?: reader.org
                return ChatSendVerdict.ReadOnly(
                    ChatPC1Words.appNotInPolicy(appName, scope)
                )
            }
        }

        /**
         * These run only after every reader has passed. They return Waiting rather than ReadOnly,
         * and expiry is checked before the bundle or membership.
         */
        if (own != null && archive != null) {
            // Your own archive appliance must be able to read before anything is sent.
            if (i.ownArchiveExpired) return ChatSendVerdict.Waiting(
                ChatPC1Words.archiveCertExpired(own.label)
            )
            if (i.isDM) {
                if (!i.ownArchiveBundle) return ChatSendVerdict.Waiting(
                    ChatPC1Words.waitingArchive(own.label)
                )
            } else if (archive.principal !in i.archiveMembers) {
                return ChatSendVerdict.Waiting(
                    ChatPC1Words.waitingArchiveAdded(own.label)
                )
            }
        }

        return ChatSendVerdict.Ok
    }

    /** The device a service principal reads on, as declared by its org's policy. */
    fun serviceDevice(
        principal: String,
        kind: ChatMemberKind,
        policy: OrgPolicy?,
    ): String? = when (kind) {
        ChatMemberKind.app -> policy?.app(principal)?.device
        ChatMemberKind.person -> null
        // The archive's device is given only when the principal is the policy's own archive.
        ChatMemberKind.archive -> policy?.archive?.takeIf { it.principal == principal }?.device
    }

    /**
     * Whether an app may be added to a chat with members from the given orgs:
     * every other org must be in the app's cross-org list and must have
     * granted the app as an external app.
     */
    fun mayAdd(
        app: OrgPolicyApp,
        appOrg: String,
        memberOrgs: Set<String>,
        policies: Map<String, OrgPolicy>,
    ): Boolean {
        // && binds tighter than ||, so the app's own org always passes and every other org needs
        // both the cross-org listing and its own grant. An empty member set returns true.
        return memberOrgs.all { org ->
            org == appOrg ||
                org in app.crossOrg &&
                policies[org]?.externalApps?.contains(app.principal) == true
        }
    }
}
