package com.selbelor.meet.core

import com.selbelor.meet.AppCore
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.ChatTab
import com.selbelor.meet.chat.joinChatMeeting
import com.selbelor.meet.chat.rsvp
import com.selbelor.meet.notify.PushSeal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Carries out notification taps and actions. A sealed alert names its target only by the tag
 * `h` ([PushSeal.tag] under the person key), so the tag is matched against what the chat store
 * and the model hold: a message in the notify index, a meeting, a call invite, or a missed call
 * posted on this phone. A tap whose target is not known yet (no store, or not yet synced) waits
 * in [pending] until [resolve] runs after a sync.
 */
object NotifyTap {
    /** What a tap asks for. */
    sealed class Kind {
        data object Open : Kind()
        data object Join : Kind()
        data object CallBack : Kind()
        data object Answer : Kind()
        data object Decline : Kind()
        /** Answer a meeting invite: "accept", "tentative" or "decline". */
        data class Rsvp(val response: String) : Kind()
    }

    /** The inner kinds whose `id` is a meeting id, and those whose `id` is a call invite id. */
    private val meetingKinds = listOf("invite", "update", "cancel")
    private val callKinds = listOf("call", "live", "missed")

    /** Missed-call tag → conversation key, for missed calls posted on this phone. */
    val missed: MutableMap<String, String> = ConcurrentHashMap()

    /** Taps whose target was not known yet, with what they ask for. */
    val pending: MutableList<Pair<Kind, NotifyTapRequest>> = CopyOnWriteArrayList()

    /** Do what [kind] asks for [tap] now, or keep it for the next [resolve]. */
    suspend fun handle(kind: Kind, tap: NotifyTapRequest) {
        val chat = ChatStore.current
        if (chat == null || !act(kind, tap, chat)) pending.add(kind to tap)
    }

    /** Retry the waiting taps against [chat] (else the current store); those done leave the list. */
    suspend fun resolve(chat: ChatStore?) {
        val live = chat ?: ChatStore.current ?: return
        for (p in pending) if (act(p.first, p.second, live)) pending.remove(p)
    }

    /** Open a local chat notification's conversation, focused on [message] when given. */
    fun openLocal(chat: String, message: String?) {
        val store = ChatStore.current
        if (store == null) { pending.add(Kind.Open to NotifyTapRequest(chat = chat, message = message)); return }
        store.setFocusMessage(message)
        store.openFromNotification(chat)
    }

    /**
     * The conversation key (its id) [tap] belongs to: the local chat it names, the message or
     * missed call its tag names, else the conversation whose thread id is its `c`.
     */
    fun conversation(tap: NotifyTapRequest, chat: ChatStore): String? {
        tap.chat?.let { return it }
        val key = PushSeal.personKey() ?: return null
        if (tap.h.isNotEmpty()) {
            chat.notifyIndex(key)[tap.h]?.let { return it.conv }
            missed[tap.h]?.let { return it }
        }
        if (tap.c.isEmpty()) return null
        return PushRules.match(tap.c, key, chat.notifyConversationKeys().toList())
    }

    /** What [tap] points at, or null while it is not known here. */
    fun target(tap: NotifyTapRequest, chat: ChatStore): NotifyTarget? {
        tap.meeting?.let { id ->
            return chat.meetings.firstOrNull { it.id == id || it.meetingID == id }?.let { NotifyTarget.Meeting(it) }
        }
        if (tap.id.isNotEmpty() && tap.room.isNotEmpty()) return NotifyTarget.Invite(tap.id, tap.room)
        if (tap.h.isEmpty()) return null
        val key = PushSeal.personKey() ?: return null
        chat.notifyIndex(key)[tap.h]?.let { return NotifyTarget.Message(it) }
        chat.meetings.firstOrNull { m ->
            PushSeal.tag(key, "remind", m.id) == tap.h || meetingKinds.any { PushSeal.tag(key, it, m.meetingID) == tap.h }
        }?.let { return NotifyTarget.Meeting(it) }
        return invite(tap.h, key)
    }

    /** The ringing call or pending invite whose tag is [h]. */
    private fun invite(h: String, key: ByteArray): NotifyTarget.Invite? {
        val model = AppCore.shared.model
        model.incomingCall.value?.let { call ->
            if (callKinds.any { PushSeal.tag(key, it, call.id) == h }) return NotifyTarget.Invite(call.id, call.room)
        }
        for (invite in model.invites.value) {
            val id = str(invite, "id") ?: continue
            if (callKinds.any { PushSeal.tag(key, it, id) == h }) return NotifyTarget.Invite(id, str(invite, "room") ?: "")
        }
        return null
    }

    /** Carries out [kind] for [tap]; false when its target is not known yet. */
    private suspend fun act(kind: Kind, tap: NotifyTapRequest, chat: ChatStore): Boolean {
        val model = AppCore.shared.model
        val target = target(tap, chat)
        when (kind) {
            is Kind.Rsvp -> chat.rsvp((target as? NotifyTarget.Meeting)?.meeting ?: return false, kind.response)
            Kind.Join -> when (target) {
                is NotifyTarget.Meeting -> chat.joinChatMeeting(target.meeting)
                is NotifyTarget.Invite -> model.answerFromNotification(target.id, target.room)
                else -> return false
            }
            Kind.Answer -> {
                val invite = target as? NotifyTarget.Invite ?: return false
                model.answerFromNotification(invite.id, invite.room)
            }
            Kind.Decline -> {
                val invite = target as? NotifyTarget.Invite ?: return false
                // The ringing call is declined as such; any other invite by its id.
                if (model.incomingCall.value?.id == invite.id) model.declineIncoming() else model.declineInvite(invite.id)
            }
            Kind.CallBack -> chat.startCall(conversation(tap, chat)?.let { ChatConvKey.of(it) } ?: return false, true)
            Kind.Open -> return open(target, tap, chat)
        }
        return true
    }

    /** Shows [target]: a message in its conversation (and thread), meetings on the calendar,
     *  invites on the calls tab, else the tap's conversation. */
    private fun open(target: NotifyTarget?, tap: NotifyTapRequest, chat: ChatStore): Boolean {
        when (target) {
            is NotifyTarget.Message -> {
                val key = ChatConvKey.of(target.ref.conv) ?: return false
                // A threaded message opens its thread; an unthreaded one is focused in the chat.
                chat.setFocusMessage(if (target.ref.thread == null) target.ref.id else null)
                chat.open(key, target.ref.thread)
            }
            is NotifyTarget.Meeting -> chat.setTab(ChatTab.calendar)
            is NotifyTarget.Invite -> chat.setTab(ChatTab.calls)
            null -> {
                val conv = conversation(tap, chat) ?: return false
                chat.setFocusMessage(tap.message)
                chat.openFromNotification(conv)
            }
        }
        return true
    }
}
