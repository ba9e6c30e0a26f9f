/*
 * Forwards a chat message to up to five conversations, tagging each copy with a reference to where
 * it came from. forward downloads each attachment once, sends an optional note to each
 * destination, then calls forwardOne. forwardOne either uploads the files and sends one sealed
 * payload to conversations that must be encrypted, or posts plain text plus the reference to the
 * relay and uploads each file as its own message. canForward, isEncryptedConv and plainTargets are
 * checks a caller can run beforehand.
 */
package com.selbelor.meet.chat

import android.webkit.MimeTypeMap
import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.chate2ee.ChatFileDescriptor
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatFile
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.MeetError
import java.security.NoSuchAlgorithmException
import kotlin.math.roundToLong

fun ChatStore.forwardRef(m: ChatMessage, key: ChatConvKey): ChatForwardRef {
    // An existing reference is returned as is, so forwarding a forwarded message keeps pointing at
    // the first source.
    m.forwarded?.let { return it }
    val name = m.fromName.ifEmpty { displayName(m.from) }
    // ts is scaled by 1000 and rounded, so 12.3456 gives 12346.
    val at = (m.ts * 1000).roundToLong()
    if (key.scope == ChatConvKey.Scope.dm) {
        val who = displayName(key.target)
        return ChatForwardRef(name, who, at, "dm")
    }
    val ch = channels[key.target]
    if (ch?.isGroup == true) {
        // The group label lists every member except the current user, joined by commas.
        val who = members(key).filter { it != me }.joinToString(", ") { displayName(it) }
        return ChatForwardRef(name, who, at, "group")
    }
    // An unknown channel falls back to the raw target after the hash.
    val label = "#" + (ch?.name ?: key.target)
    return ChatForwardRef(name, label, at, "channel")
}

fun ChatStore.canForward(m: ChatMessage): Boolean = !m.isDeleted &&
        !m.pending && !m.failed && m.poll == null &&
        m.e2ee != ChatE2EEMark.waiting && m.e2ee != ChatE2EEMark.unverified &&
        (m.text.isNotEmpty() || m.files.isNotEmpty())

fun ChatStore.isEncryptedConv(key: ChatConvKey): Boolean = !ChatDemo.active && e2ee.ready &&
        e2ee.isEncrypted(key, if (key.scope == ChatConvKey.Scope.channel) channels[key.target] else null)

fun ChatStore.plainTargets(key: ChatConvKey, targets: List<ChatConvKey>): List<ChatConvKey> =
    if (isEncryptedConv(key)) targets.filter { !isEncryptedConv(it) } else emptyList()

@Throws(MeetError.Message::class, NoSuchAlgorithmException::class)
suspend fun ChatStore.forward(
    m: ChatMessage, key: ChatConvKey, targets: List<ChatConvKey>, text: String,
) {
    // Targets beyond the fifth are silently dropped.
    val dests = targets.take(5)
    if (dests.isEmpty()) {
        throw MeetError.Message("Choose who to forward it to.")
    }
    val ref = forwardRef(m, key)
    val local = ArrayList<Pair<java.io.File, ChatFile>>()
    // Attachments are downloaded once here and reused for every destination.
    for (f in m.files) {
        local.add(download(f) to f)
    }
    val attached = text.trim()
    for (t in dests) {
        // A failed note stops the loop, but earlier destinations have already received the
        // forward.
        if (attached.isNotEmpty() && !send(attached, t)) {
            throw MeetError.Message(note.ifEmpty { "The note was not sent." })
        }
        forwardOne(m.text, local, ref, t)
    }
    // note is cleared only after every destination has succeeded.
    note = ""
}

private suspend fun ChatStore.forwardOne(
    text: String, out: List<Pair<java.io.File, ChatFile>>, ref: ChatForwardRef, t: ChatConvKey,
) {
    if (mustEncrypt(t)) {
        val descs = ArrayList<ChatFileDescriptor>()
        val blobIDs = ArrayList<String>()
        for ((local, f) in out) {
            val up = uploadFile(
                local, f.name, forwardFileSize(local), forwardMime(f), t, "", null, null, f.clip,
            )
            // A missing descriptor aborts this target, but files uploaded earlier in the loop stay
            // on the relay.
            val d = up.descriptor ?: throw MeetError.Message("The relay did not keep the file.")
            descs.add(d)
            blobIDs.add(up.fileID)
        }
        val cjson = ChatStore.postPayload(text, emptyList(), null, descs, forwarded = ref)
        val sealed = sendSealed(cjson, t, null, null, false, blobIDs)
        // The sealed result is decoded and inserted locally, so the sender sees it at once.
        insert(decode(sealed, t, live = true), t)
        return
    }
    val (cli, session) = relay()
    val body = linkedMapOf<String, Any>(
        "session" to session,
        "text" to ChatForwardRules.postText(text, out.map { it.second.name }),
        "fwd" to ref.plain,
    )
    val json = if (t.scope == ChatConvKey.Scope.dm) {
        body["to"] = t.target
        cli.post("/v1/dm", body)
    } else {
        body["id"] = t.target
        cli.post("/v1/channels/post", body)
    }
    insert(ChatMessage(json), t)
    // On the plain path, each file is uploaded after the text post and inserted as a separate
    // message.
    for ((local, f) in out) {
        val up = uploadFile(local, f.name, forwardFileSize(local), forwardMime(f), t, "", null, null, f.clip)
        up.message?.let { insert(ChatMessage(it), t) }
    }
}

/**
 * A missing local file is reported as size 0.
 */
private fun forwardFileSize(f: java.io.File): Long = if (f.exists()) f.length() else 0L

private fun forwardMime(f: ChatFile): String {
    if (f.type.isNotEmpty()) return f.type
    // Falls back to a generic binary type when the extension is unknown.
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.ext) ?: "application/octet-stream"
}
