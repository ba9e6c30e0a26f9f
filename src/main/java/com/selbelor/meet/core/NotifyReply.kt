package com.selbelor.meet.core

import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.send
import com.selbelor.meet.notify.NotifyCenter
import com.selbelor.meet.notify.NotifyContent
import com.selbelor.meet.notify.NotifyWords
import com.selbelor.meet.notify.PushSeal
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.delay

/*
 * The inline reply: a reply typed on a notification is sent through the same `send` path as
 * typing in the chat windows. When it cannot be sent now it is kept as a pending message and the
 * user is told it was not sent.
 */
internal object NotifyReply {
    /** Delivery progress of one reply. */
    class State {
        @Volatile var key: ChatConvKey? = null
        @Volatile var thread: String? = null
        @Volatile var finished: Boolean = false
    }

    /** Seconds from now passed along with the interim notice posted when a reply starts. */
    const val lostAfter = 40.0

    /** Try to send [tap]'s text; keep it as a real pending message if that fails. */
    suspend fun send(tap: NotifyTapRequest) {
        val text = tap.text.trim()
        // A reply that is empty or only whitespace returns before any notice is posted, so nothing
        // is shown to the user.
        if (text.isEmpty()) return
        val title = tap.title.ifEmpty { "Lucid Meet" }
        // Each reply gets its own notice id, and `keep` posts under the same id, so the final
        // notice replaces the interim one instead of adding a second.
        val noticeID = "reply-${UUID.randomUUID()}"
        val state = State()
        // Post the interim notice up front; it is withdrawn once the reply is sent.
        notice(noticeID, title, false, tap.c, lostAfter)
        // Hold the background task and the connection for the whole delivery; both are released below.
        val done = AppNotifyBackgroundTask.shared?.begin("chathub-reply") ?: {}
        // The connection is requested before polling so the relay can come up while the loop
        // waits.
        val connected = NotifyConnect.ensure()
        try {
            // Poll for a live store whose relay is up, for at most 25 seconds.
            val deadline = System.currentTimeMillis() + 25_000
            var chat: ChatStore? = ChatStore.current
            while (!state.finished && System.currentTimeMillis() < deadline) {
                // The store is read again on every pass because it may appear or be replaced while
                // waiting.
                chat = ChatStore.current
                val live = chat
                if (live != null) {
                    // The key is resolved once and kept for later passes and for `keep`.
                    if (state.key == null) state.key = NotifyTap.conversation(tap, live)?.let { ChatConvKey.of(it) }
                    val k = state.key
                    if (k != null && runCatching { live.relay() }.isSuccess) break
                }
                // Polling every 500 ms against a 25-second deadline gives about 50 passes.
                delay(500)
            }
            if (state.finished) return
            val live = chat
            val k = state.key
            // The relay is checked again because the loop also ends at the deadline without one.
            if (live != null && k != null && runCatching { live.relay() }.isSuccess) {
                // Resolve the quoted target's thread so the reply lands in that thread.
                state.thread = thread(tap, k, live)
                // Nothing resolved yet: load the history and try again.
                if (state.thread == null && tap.message == null && tap.h.isNotEmpty()) {
                    live.loadHistory(k)
                    state.thread = thread(tap, k, live)
                }
                if (live.send(text, k, thread = state.thread)) {
                    state.finished = true
                    withdraw(noticeID)
                    return
                }
                // A failed `send` leaves a failed bubble with this text; remove it, the keep path
                // below handles the reply instead.
                for (m in live.messages(k)) {
                    if (m.failed && m.from == live.me && m.text == text) live.removePending(k, m.id)
                }
                val threadID = state.thread
                if (threadID != null) {
                    for (m in live.threadMessages(k, threadID)) {
                        if (m.failed && m.from == live.me && m.text == text) live.removePending(k, m.id)
                    }
                }
                if (state.finished) return
            }
            // Not deliverable right now: keep it as a pending message.
            state.finished = true
            keep(text, state, noticeID, title, tap.c)
        } finally {
            NotifyConnect.release(connected)
            done()
        }
    }

    /** The thread the quoted target lives in: looked up in the notify index by the person key
     *  first, then from the quoted message. */
    fun thread(tap: NotifyTapRequest, key: ChatConvKey, chat: ChatStore): String? {
        val scope = PushSeal.personKey()
        // A hit in the index ends the lookup even when its thread is null, so the quoted message
        // is not consulted.
        if (scope != null && tap.h.isNotEmpty()) chat.notifyIndex(scope)[tap.h]?.let { return it.thread }
        val quoted = tap.message ?: return null
        return chat.message(key, quoted)?.thread
    }

    /** Keep the unsent reply as a pending message in its own conversation and update the notice. */
    private fun keep(text: String, state: State, noticeID: String, title: String, c: String) {
        val k = state.key
        val chat = ChatStore.current
        if (k != null && chat != null) {
            chat.keepUnsentReply(text, k, state.thread)
            notice(noticeID, title, true, c, null)
        } else {
            // No conversation to keep it in.
            notice(noticeID, title, false, c, null)
        }
    }

    /** Post the "reply not sent" notice; [after] seconds from now become an epoch-second time
     *  handed to the center. The sound follows the message category setting. */
    fun notice(id: String, name: String, kept: Boolean, c: String, after: Double?) {
        val body = NotifyWords.replyNotSent(name = name, kept = kept)
        val sound = NotifyCategory.messageSound()
        val content = NotifyContent(
            body = body,
            threadID = c,
            userInfo = if (c.isEmpty()) emptyMap() else mapOf("c" to c),
            sound = sound,
        )
        // With `after` 40.0 and the current epoch second 1000, the time passed is 1040.0. A null
        // `after` passes no time.
        NotifyCenter.add(id, content, after?.let { Instant.now().epochSecond + it })
    }

    /** Withdraw a posted notice. */
    fun withdraw(id: String) {
        NotifyCenter.remove(listOf(id))
    }
}
