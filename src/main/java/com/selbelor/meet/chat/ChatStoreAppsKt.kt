package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.ChatConversationApp
import com.selbelor.meet.chate2ee.ChatMemberKind
import com.selbelor.meet.chate2ee.ChatMentionForward
import com.selbelor.meet.chate2ee.ChatPC1Words
import com.selbelor.meet.chate2ee.ChatReaderInfo
import com.selbelor.meet.chate2ee.ChatServiceGate
import com.selbelor.meet.chate2ee.ChatSlashCommand
import com.selbelor.meet.chate2ee.ChatWorkflowAnswer
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.localizedDescription

// Apps, the who-can-read list, slash commands and mention forwarding for chat.

/** Who can read this conversation; empty in the demo or before E2EE is ready. */
fun ChatStore.readers(key: ChatConvKey): List<ChatReaderInfo> {
    return if (!ChatDemo.active && e2ee.ready) e2ee.readerInfo(key) else emptyList()
}

/** The display name of a service: the app name from its organization's policy
 *  when that is known, else the local part of the address. Null for a person:
 *  the caller keeps the member's chosen display name. */
fun ChatStore.serviceName(principal: String): String? {
    val kind = ChatMemberKind.of(principal)
    if (kind == ChatMemberKind.person) return null
    val book = OrgPolicyBook.shared
    val org = book.orgOfService(principal)
    val policy = book.inForce(org).policy
    // With no policy in force or no matching app, "alerts@host" shows as "alerts".
    val name = policy?.app(principal)?.name
        ?: principal.substringBefore('@')   // No more to read, so use the local part.
    // A service with no known organization is labelled "unknown organization".
    return ChatPC1Words.readerName(kind, name, if (org.isEmpty()) "unknown organization" else book.label(org))
}

/** The Service mentions a channel message resolves to, as names. */
fun ChatStore.mentionLines(mentions: List<String>, key: ChatConvKey): List<String> {
    if (key.scope != ChatConvKey.Scope.channel) return emptyList()
    return ChatMentionForward.targets(mentions, e2ee.conversationApps(key))
        .map { ChatPC1Words.mentionLine(it.app.name, it.orgLabel) }
}

// MARK: - Slash commands

/** The slash picker's matches for what is typed, among the apps linked here. */
fun ChatStore.slashChoices(typed: String, key: ChatConvKey): List<ChatSlashCommand.Choice> {
    if (ChatDemo.active || !e2ee.ready) return emptyList()
    return ChatSlashCommand.choices(e2ee.conversationApps(key), typed)
}

// MARK: - Apps

/** Apps that could be linked into this channel: from organizations whose policy
 *  in force allows adding apps, not of type "ai", not already here, and
 *  authorized against the organizations of the channel's members
 *  (ChatServiceGate.mayAdd). Sorted by name. */
fun ChatStore.addableApps(key: ChatConvKey): List<ChatConversationApp> {
    if (key.scope != ChatConvKey.Scope.channel || ChatDemo.active || !e2ee.ready) return emptyList()
    val ch = channels[key.target] ?: return emptyList()
    // A bridgeable channel offers no apps at all.
    if (ch.bridgeable) return emptyList()       // A bridge links nothing.
    val book = OrgPolicyBook.shared
    val linked = readers(key).map { it.principal }.toSet()
    val policies = book.inForceByOrg()
    val orgsOfMembers = ch.members
        .filter { ChatMemberKind.of(it) == ChatMemberKind.person }
        .mapNotNull { member -> policies.values.firstOrNull { it.covers(member) }?.org }
        .toSet()
    val found = mutableListOf<ChatConversationApp>()
    for ((org, policy) in policies) {
        // The add-apps permission is read from the policy in force for org, not from the map
        // entry.
        if (!book.inForce(org).mayAddApps) continue
        for (app in policy.apps) {
            if (app.type == "ai") continue
            if (app.principal in linked) continue
            if (!ChatServiceGate.mayAdd(app, org, orgsOfMembers, policies)) continue
            found.add(ChatConversationApp(
                app.principal, org, policy.label, app,
                app.scope == "mentions",
            ))
        }
    }
    return found.sortedBy { it.app.name }
}

/** Add an app to the channel. A read-everything app is added as a member; any
 *  other app is linked through an app entry. Then reload so the link shows.
 *  A failure is reported in the note. */
suspend fun ChatStore.addApp(app: ChatConversationApp, key: ChatConvKey) {
    if (key.scope != ChatConvKey.Scope.channel) return
    val ch = channels[key.target] ?: return
    try {
        // A read-everything app becomes a member; any other app is only linked by an app entry.
        if (app.app.readsEverything) {
            addPeople(listOf(app.principal), key)
        } else {
            e2ee.postAppEntry(ch, "link_app", app.principal)
        }
        // Prepare runs on the freshly loaded channel, not on ch, so E2EE works from the membership
        // and links as they stand after the change.
        loadChannels(); channels[key.target]?.let { e2ee.prepare(it) }
        note = ""
    } catch (e: Exception) { note = e.localizedDescription }
}

/** Remove an app from the channel: a linked app is unlinked, any other is
 *  removed. Then reload. A failure is reported in the note. */
suspend fun ChatStore.removeApp(reader: ChatReaderInfo, key: ChatConvKey) {
    if (key.scope != ChatConvKey.Scope.channel || reader.kind != ChatMemberKind.app) return
    val ch = channels[key.target] ?: return
    try {
        // A linked app is unlinked; an app that is a member is removed.
        e2ee.postAppEntry(ch, if (reader.linked) "unlink_app" else "remove", reader.principal)
        // Reload before prepare, for the same reason as when adding an app.
        loadChannels(); channels[key.target]?.let { e2ee.prepare(it) }
        note = ""
    } catch (e: Exception) { note = e.localizedDescription }
}

// MARK: - Slash commands

/** Run what was typed as a slash command. Null when this is not a command (or
 *  in the demo, or before E2EE is ready), so the caller sends the line as
 *  ordinary text; otherwise whether the command, sealed to the app's own
 *  conversation, went through. */
suspend fun ChatStore.sendSlashCommand(text: String, key: ChatConvKey): Boolean? {
    if (ChatDemo.active || !e2ee.ready) return null
    val cid = e2ee.cid(key) ?: return null
    // A null parse means this is not a command, so the caller sends the line as text. Parsing
    // needs the conversation id.
    val (app, command) = ChatSlashCommand.parse(text, e2ee.conversationApps(key), cid) ?: return null
    // The command goes to the app's own direct conversation, not to this one.
    val dm = ChatConvKey.dm(app.principal)
    return try {
        val body = ChatSlashCommand.payload(command)
        val ack = sendSealed(body, dm, null, null, false)
        // The ack is decoded and inserted into that direct conversation, so the sender sees the
        // command there.
        insert(decode(ack, dm, true), dm)
        note = ""; true
    } catch (e: Exception) {
        note = e.localizedDescription; false
    }
}

// MARK: - Mention forwarding

/** Forward a channel message to each linked app its mentions target, sealed to
 *  that app's own conversation. Best-effort per app: a failed forward only
 *  leaves a note. */
suspend fun ChatStore.forwardToLinkedApps(
    text: String, mentions: List<String>, key: ChatConvKey, mid: String, thread: String?,
) {
    if (key.scope != ChatConvKey.Scope.channel) return
    val cid = e2ee.cid(key) ?: return
    val apps = e2ee.conversationApps(key)
    for (app in ChatMentionForward.targets(mentions, apps)) {
        // A message outside any thread is forwarded with an empty thread.
        val body = ChatMentionForward.payload(text, mentions, cid, mid, thread ?: "")
        // Each app gets its own try, so one failed forward does not stop the rest. Only the last
        // failure survives in the note.
        try {
            val dm = ChatConvKey.dm(app.principal)
            sendSealed(body, dm, null, null, false)
        } catch (e: Exception) {
            note = "Not sent to ${app.app.name}: ${e.localizedDescription}"
        }
    }
}

// MARK: - Button answers

/** Press one answer to a workflow's question. Where the conversation need not
 *  be encrypted, the button's label is sent as a plain reply; otherwise the
 *  answer is sealed into this conversation and inserted. A failed send leaves
 *  a note. No-op when the message has no workflow or the button gives no answer. */
suspend fun ChatStore.answerWorkflow(button: String, m: ChatMessage, key: ChatConvKey) {
    val wf = m.workflow ?: return
    val body = ChatWorkflowAnswer.payload(button, wf) ?: return
    try {
        // Where encryption is not required, the button's own label goes out as an ordinary reply
        // threaded under m. The function then returns before the sealed send, so the payload built
        // above goes unused on this path.
        if (!mustEncrypt(key)) { send(button, key, m, m.thread); return }
        val ack = sendSealed(body, key, m.id, m.thread, false)
        insert(decode(ack, key, true), key)
        note = ""
    } catch (e: Exception) { note = e.localizedDescription }
}

// MARK: - Closed asks

/** The asks in this conversation that a recorded decision has closed, derived
 *  from the workflows in the message history. */
fun ChatStore.closedAsks(key: ChatConvKey): Set<String> {
    // An unknown target gives no messages, and so an empty set.
    val messages = if (key.scope == ChatConvKey.Scope.dm) dms[key.target] else channelMsgs[key.target]
    return ChatWorkflowAnswer.closedAsks(messages.orEmpty().mapNotNull { it.workflow })
}

// MARK: - Held-by-policy copy

/** Delete copy for an encrypted conversation whose relay keeps holds: names
 *  each organization whose archive keeps a copy. Null means plain delete. */
fun ChatStore.deleteHoldWords(key: ChatConvKey): String? {
    val ch = if (key.scope == ChatConvKey.Scope.channel) channels[key.target] else null
    if (ChatDemo.active || !e2ee.ready || !e2ee.relayHolds || !e2ee.isEncrypted(key, ch)) return null
    val orgs = readers(key).filter { it.kind == ChatMemberKind.archive }.map { it.orgLabel }
    var words = "It is removed from every device in this conversation. If your organization placed a legal hold, the server keeps an encrypted copy that it cannot read."
    // Each archive reader adds one sentence, in reader order. Two archive readers give two
    // sentences after the base text.
    for (o in orgs) words += " $o's archive keeps a copy."
    return words
}

// MARK: - Flow lines

/** A quiet second line for a message made through a flow. Null when the
 *  message names none. */
fun ChatStore.usedByLine(m: ChatMessage, key: ChatConvKey): String? {
    val flowPrincipal = m.usedBy ?: return null
    // The reader list's name wins over the name carried on the message. Readers are empty in the
    // demo or before E2EE is ready, so fromName is used then.
    val sender = readers(key).firstOrNull { it.principal == m.from }?.name
        ?: m.fromName
    return ChatPC1Words.usedBy(sender, displayName(flowPrincipal))
}
