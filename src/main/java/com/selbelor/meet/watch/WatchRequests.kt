package com.selbelor.meet.watch

import java.text.BreakIterator

/**
 * What to do with a message the phone has received from a watch. Kept apart from the Wear transport so it can be
 * tested without a watch.
 *
 * A request is only carried out if `WatchWire.decode` read it fully and it names a known verb; anything else is
 * refused with the same sentence asking the person to update the phone app.
 */
object WatchRequests {

    /**
     * Decodes [data] as a watch request, checks it against the phone's current state and carries it out through
     * [host]. Refusals are answered with a sentence meant to be shown on the watch.
     */
    suspend fun answer(data: ByteArray, host: WatchHost): WatchAnswer {
        // The feature gate is checked before decoding, so while it is off every request, even an
        // unreadable one, is answered with the gate's own reason.
        val gate = host.watchGate()
        if (!gate.isOn) return WatchAnswer.refused(gate.reason)

        val request = WatchWire.decode(WatchRequest.serializer(), data)
            ?: return WatchAnswer.refused(FIELDS_ONLY)
        // Only protocol version 1 is understood; a request without a version is taken as version 1.
        if (request.v != null && request.v != 1) return WatchAnswer.refused(FIELDS_ONLY)
        // Checked before any field is read, so an unknown verb gets the same update sentence as an
        // unreadable request.
        if (request.op !in ops) return WatchAnswer.refused(FIELDS_ONLY)

        return when (request.op) {
            "open" -> {
                // A request with no chat is answered as if the conversation had gone.
                val chat = request.chat ?: return WatchAnswer.refused(CHAT_GONE)
                val messages = host.watchMessages(chat) ?: return WatchAnswer.refused(CHAT_GONE)
                WatchAnswer(true, messages = messages)
            }
            "send" -> {
                val chat = request.chat ?: return WatchAnswer.refused(CHAT_GONE)
                // The chat is checked before the text, so a vanished conversation is reported
                // ahead of a bad reply.
                if (!host.watchHasChat(chat)) return WatchAnswer.refused(CHAT_GONE)
                // Missing text counts as empty. Trimming first means a whitespace-only reply is
                // refused.
                val text = (request.text ?: "").trim()
                // Length is counted in user-perceived characters, so a flag emoji made of two code
                // points counts as 1, not 4 UTF-16 units.
                if (text.isEmpty() || characters(text) > 4000) return WatchAnswer.refused("A reply is 1 to 4000 characters.")
                // A non-null result from watchSend is a refusal sentence. Null means the reply
                // went out.
                host.watchSend(text, chat)?.let { WatchAnswer.refused(it) } ?: WatchAnswer.done
            }
            "status" -> {
                val status = request.status ?: return WatchAnswer.refused(FIELDS_ONLY)
                // Only states listed in WatchWire.statuses are accepted.
                if (WatchWire.statuses.none { it.state == status }) return WatchAnswer.refused(FIELDS_ONLY)
                host.watchSetStatus(status)
                WatchAnswer.done
            }
            "answer" -> {
                val callID = request.id
                // A missing id and an unknown invite get the same answer.
                if (callID == null || !host.watchHasInvite(callID)) {
                    return WatchAnswer.refused(NO_CALL)
                }
                host.watchAnswer(callID)
                WatchAnswer.done
            }
            "decline" -> {
                val callID = request.id
                if (callID == null || !host.watchHasInvite(callID)) {
                    return WatchAnswer.refused(NO_CALL)
                }
                host.watchDecline(callID)
                WatchAnswer.done
            }
            "mute" -> {
                // The field is checked before call state, so a malformed request gets the update
                // sentence even outside a call.
                val muted = request.on ?: return WatchAnswer.refused(FIELDS_ONLY)
                if (!host.watchInCall) return WatchAnswer.refused("You are not in a call.")
                host.watchMute(muted)
                WatchAnswer.done
            }
            "leave" -> {
                if (!host.watchInCall) return WatchAnswer.refused("You are not in a call.")
                host.watchLeave()
                WatchAnswer.done
            }
            else -> WatchAnswer.refused(FIELDS_ONLY)
        }
    }

    /** Counts user-perceived characters, so an emoji made of several code points counts once. */
    private fun characters(string: String): Int {
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(string)
        var count = 0
        // Each next() passes one character boundary, so an empty string counts 0.
        while (iterator.next() != BreakIterator.DONE) count++
        return count
    }

    /** Every verb a watch request may carry. */
    val ops = setOf("open", "send", "status", "mute", "leave", "answer", "decline")

    /** The conversation named by the watch is no longer on the phone. */
    private const val CHAT_GONE = "That conversation is not on your phone anymore."

    private const val NO_CALL = "There is no call to answer."
    private const val FIELDS_ONLY = "Update Lucid on your phone to use this watch app."
}
