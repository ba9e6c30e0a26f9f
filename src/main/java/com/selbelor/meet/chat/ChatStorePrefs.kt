package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatConversation
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.Store
import com.selbelor.meet.core.localizedDescription
import java.io.File
import kotlinx.coroutines.launch

// Notification levels + folders (this device's view; shared state on the
// profile via /v1/prefs).

// MARK: - Notification levels

/// True when the key is a non-group channel, which follows the channel default.
internal fun ChatStore.isChannelForDefault(key: ChatConvKey): Boolean {
    if (key.scope != ChatConvKey.Scope.channel) return false
    // A channel not known locally doesn't follow the channel default.
    val ch = channels[key.target] ?: return false
    return !ch.isGroup
}

/// Where a conversation's notifications stand.
internal fun ChatStore.level(key: ChatConvKey): ChatNotifyLevel {
    // With no stored level yet, a conversation still on the local muted list reads as off until
    // migration seeds it on the server.
    if (prefs.notify[key.id] == null && migrateMuted.contains(key.id)) return ChatNotifyLevel.off
    return ChatNotifyRules.level(key.id, prefs.notify, isChannel = isChannelForDefault(key), channelDefault = prefs.channelDefault)
}

/// The numeric badge for a conversation row.
internal fun ChatStore.badge(c: ChatConversation): Int = ChatNotifyRules.badge(level(c.key), c.unread.toInt(), c.mentions.toInt())

/// Set where a conversation's notifications stand. Optimistic.
internal fun ChatStore.setLevel(key: ChatConvKey, level: ChatNotifyLevel) {
    val fallback = isChannelForDefault(key)
    if (migrateMuted.contains(key.id)) {
        migrateMuted -= key.id // a deliberate choice supersedes the seeded mute
        // With the last seeded entry gone there is nothing left to migrate.
        if (migrateMuted.isEmpty()) File(Store.dir, "chat-muted.json").delete()
    }
    scope.launch { updatePrefs { pf -> ChatPrefs.notifyPatch(key.id, level, fallback, pf.channelDefault).let { pf.apply(it); mapOf("notify" to it) } } }
}

/**
 * From off this goes to all, not back to any earlier level.
 */
internal fun ChatStore.toggleOff(key: ChatConvKey) =
    setLevel(key, if (level(key) == ChatNotifyLevel.off) ChatNotifyLevel.all else ChatNotifyLevel.off)

/// Set the profile-wide default for non-group channels: all or mentions-only.
internal fun ChatStore.setChannelDefault(level: ChatNotifyLevel) {
    // Anything other than mentions becomes all, so off can never be the channel default.
    val v = if (level == ChatNotifyLevel.mentions) ChatNotifyLevel.mentions else ChatNotifyLevel.all
    scope.launch { updatePrefs { pf -> pf.channelDefault = v; mapOf("channel_default" to pf.channelDefault.rawValue) } }
}

// MARK: - Folders

/// The folder a conversation sits in, or null for the default list.
internal fun ChatStore.section(conv: String): ChatSection? = ChatSectionRules.section(conv, prefs.sections)

internal fun ChatStore.moveToSection(conv: String, id: String) = editSections { ChatSectionRules.move(it, conv, id) }

internal fun ChatStore.newSection(name: String, with: String?) = editSections { ChatSectionRules.add(it, name, with) }

internal fun ChatStore.removeFromSection(conv: String) = editSections { ChatSectionRules.remove(it, conv) }

internal fun ChatStore.renameSection(id: String, name: String) = editSections { ChatSectionRules.rename(it, id, name) }

internal fun ChatStore.shiftSection(id: String, by: Int) = editSections { ChatSectionRules.shift(it, id, by) }

internal fun ChatStore.deleteSection(id: String) = editSections { ChatSectionRules.delete(it, id) }

private fun ChatStore.editSections(change: (List<ChatSection>) -> List<ChatSection>) {
    scope.launch {
        updatePrefs { pf ->
            pf.sections = change(pf.sections)
            // The whole folder list is sent, not a diff.
            mapOf("sections" to pf.sections.map { it.json })
        }
    }
}

// MARK: - Prefs sync

/// Load the profile's prefs (notify levels, channel default, folders) from
/// the relay. A failure logs and keeps the last good value (no throw). Also
/// does the one-shot migration of the older local muted list.
internal suspend fun ChatStore.loadPrefs() {
    if (ChatDemo.active) return
    val (client, session) = relayOrNull() ?: return
    try {
        // An unparseable reply keeps the last good prefs.
        ChatPrefs.from(client.get("/v1/prefs", mapOf("session" to session)))?.let { prefs = it }
        migrateMutedIfNeeded()
    } catch (e: Exception) {
        model?.log("chat: prefs ${e.localizedDescription}")
    }
}

/// Migrate the older local muted list up to the server, once: for channels
/// you have no stored level yet (so it doesn't clobber your choices), seed
/// notify off, then delete chat-muted.json only after the server confirms.
private suspend fun ChatStore.migrateMutedIfNeeded() {
    if (migrateMuted.isEmpty()) return
    // Only keys with no stored level are seeded, so a level already on the server is never
    // overwritten.
    val seed = migrateMuted.filter { prefs.notify[it] == null }.toSet()
    val patch = ChatPrefs.migrationPatch(seed)
    // An empty patch counts as confirmed, so the file goes without a request once every muted key
    // already has a server level.
    val confirmed = patch.isEmpty() || updatePrefs { pf -> pf.apply(patch); mapOf("notify" to patch) }
    if (confirmed) {
        migrateMuted = emptySet()
        File(Store.dir, "chat-muted.json").delete()
    }
}

/// Change prefs: copy, apply an edit, then POST only those changed keys
/// with the current `rev`; adopt the server's reply. A 409 re-reads the
/// server state and re-applies the edit once. Optimistic; on a failed
/// request it re-reads the server's state. Returns true when the server
/// accepted it (or demo mode kept it local).
internal suspend fun ChatStore.updatePrefs(edit: (ChatPrefs) -> Map<String, Any?>): Boolean {
    // The edit works on a copy, so an edit that throws leaves prefs untouched.
    val next = prefs.copy()
    val changes = try {
        edit(next)
    } catch (e: Exception) {
        note = e.localizedDescription
        return false
    }
    prefs = next // optimistic
    if (ChatDemo.active) return true
    val (client, session) = relayOrNull() ?: run {
        note = "Not connected right now. Try again when you are back online."
        return false
    }
    var reloaded = false
    var ch = changes
    while (true) {
        val body = ch.toMutableMap() as MutableMap<String, Any>
        body["session"] = session
        // After a 409 this is the rev of the re-read server state, since prefs was replaced by the
        // retry copy.
        body["rev"] = prefs.rev
        try {
            val resp = client.post("/v1/prefs", body)
            ChatPrefs.from(resp)?.let { prefs = it }
            note = ""
            return true
        } catch (http: MeetError.Http) {
            // Only one 409 retry. A second 409 or any other HTTP error falls through to the
            // rollback read.
            if (http.code != 409 || reloaded) {
                note = http.localizedDescription
                break
            }
            reloaded = true
            val server = try {
                ChatPrefs.from(client.get("/v1/prefs", mapOf("session" to session)))
            } catch (e: Exception) {
                // If the re-read fails or can't be parsed, the rollback read below is tried
                // instead.
                null
            } ?: break
            ch = try {
                val retry = server.copy()
                val re = edit(retry)
                // The edit is re-applied on the server state, so the patch reflects what the
                // server now holds.
                prefs = retry // the re-applied optimistic state
                re
            } catch (e: Exception) {
                prefs = server
                return false // roll back
            }
        } catch (e: Exception) {
            note = e.localizedDescription
            break
        }
    }
    // Roll back to the server's state.
    try {
        ChatPrefs.from(client.get("/v1/prefs", mapOf("session" to session)))?.let { prefs = it }
    } catch (e: Exception) {
        // keep the optimistic state when the server can't be read
    }
    return false
}
