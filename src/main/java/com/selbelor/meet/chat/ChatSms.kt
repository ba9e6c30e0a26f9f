/*
 * Keeps an in-memory copy of SMS threads and per-number message histories for a chat store,
 * published as state flows. refresh pulls the thread list from the model and reloads the open
 * conversation. load, send and incoming "sms" events all pass messages through take, which uses
 * the seen set to decide whether a message updates the thread list and triggers a sound or
 * notification. markRead and "read" events move read state forward, and clear empties all three
 * stores.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.SmsConv
import com.selbelor.meet.core.ScenePhase
import com.selbelor.meet.core.SmsMessage
import com.selbelor.meet.core.SmsNumber
import com.selbelor.meet.core.SmsThread
import com.selbelor.meet.core.SmsThreads
import com.selbelor.meet.core.SmsWords
import com.selbelor.meet.core.chatNumber
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.core.str
import com.selbelor.meet.notify.NotifyClearing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatSms(private val chat: ChatStore) {

    private val _threads = MutableStateFlow<List<SmsThread>>(emptyList())
    val threads: List<SmsThread> get() = _threads.value
    val threadsFlow: StateFlow<List<SmsThread>> = _threads.asStateFlow()

    private val _messages = MutableStateFlow<Map<String, List<SmsMessage>>>(emptyMap())
    val messages: Map<String, List<SmsMessage>> get() = _messages.value
    val messagesFlow: StateFlow<Map<String, List<SmsMessage>>> = _messages.asStateFlow()

    // Ids of messages already applied to the thread list.
    private val seen = mutableSetOf<String>()

    val enabled: Boolean
        get() = chat.model?.phone?.value?.sms == true
    val unread: Int get() = SmsThreads.unread(threads)

    fun messages(number: String): List<SmsMessage> = messages[number] ?: emptyList()

    /**
     * take uses this to choose between playing a sound and posting a notification.
     */
    private fun onScreen(number: String): Boolean =
        chat.openConv == SmsConv.of(number) && chat.appState() == ScenePhase.active

    suspend fun refresh() {
        val model = chat.model
        if (model == null || !enabled) {
            clear()
            return
        }
        try {
            _threads.value = model.smsThreads()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the previous thread list stays, and the open conversation is still
            // reloaded.
            chat.log("sms: threads " + e.localizedDescription)
        }
        chat.openConv?.let { SmsConv.number(it) }?.let { load(it) }
    }

    suspend fun load(number: String) {
        val model = chat.model ?: return
        try {
            val history = model.smsHistory(number)
            // Recording history ids means a later push of the same message in take won't bump
            // thread counts or alert again.
            seen.addAll(history.map { it.id })
            _messages.value = _messages.value + (number to SmsThreads.merge(messages(number), history))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            chat.log("sms: history " + e.localizedDescription)
        }
    }

    suspend fun markRead(number: String, force: Boolean = false) {
        val thread = threads.firstOrNull { it.number == number } ?: return
        // force lets take mark read after apply even when the counter already shows zero.
        if (thread.unread == 0 && !force) return

        // Example: newest loaded message at 120.0 and thread lastTS 150.0 give up = 150.0. With no
        // messages, last is 0.0, so lastTS wins.
        val last = messages(number).lastOrNull()?.ts ?: 0.0
        val up = maxOf(last, thread.lastTS)
        // Local state changes before the server call, so a failed smsRead leaves it advanced and
        // only logs.
        _threads.value = SmsThreads.read(threads, number, up, _messages.value[number])

        try {
            chat.model?.smsRead(number, up)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            chat.log("sms: read " + e.localizedDescription)
        }
    }

    /**
     * Returns null on success, otherwise text to show the user. A failed send is still applied
     * locally but plays no sound.
     */
    suspend fun send(number: String, text: String): String? {
        val model = chat.model
            ?: return "Not connected right now. Try again when you are back online."
        val body = text.trim()
        if (!SmsNumber.valid(number) || !SmsWords.sendable(body)) return "The text could not be sent."

        return try {
            val m = model.sendSms(number, body)
            take(number, m)
            if (!m.failed) chat.play(ChatStore.ChatSound.sent)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.localizedDescription
        }
    }

    fun handle(e: Map<String, Any?>) {
        when (e.str("type")) {
            "sms" -> {
                // Events with an unknown type or invalid fields are ignored.
                val number = e.str("number")?.takeIf { SmsNumber.valid(it) } ?: return
                val m = SmsMessage.from(e["message"]) ?: return
                take(number, m)
            }
            "read" -> {
                val number = e.str("conv")?.let(SmsConv::number) ?: return
                val ts = chatNumber(e["ts"]) ?: return
                _threads.value = SmsThreads.read(threads, number, ts, messages[number])
                // Clears notifications for this conversation up to ts.
                chat.scope.launch { NotifyClearing.clear(mapOf(SmsConv.of(number) to ts), chat, emptySet()) }
            }
        }
    }

    private fun take(number: String, m: SmsMessage) {
        // A duplicate id leaves the thread list alone, but merge still runs, so the history can
        // pick up the later copy.
        val added = seen.add(m.id)
        val looking = onScreen(number)

        if (added) _threads.value = SmsThreads.apply(threads, number, m, looking)
        _messages.value = _messages.value + (number to SmsThreads.merge(messages(number), listOf(m)))

        // Only newly seen inbound messages play a sound or notify.
        if (!added || !m.inbound) return
        if (looking) {
            chat.play(ChatStore.ChatSound.received)
            chat.scope.launch { markRead(number, true) }
        } else {
            chat.notifySms(number, m)
        }
    }

    fun clear() {
        _threads.value = emptyList()
        _messages.value = emptyMap()
        // seen is emptied too, so messages count as new again after SMS is re-enabled.
        seen.clear()
    }
}
