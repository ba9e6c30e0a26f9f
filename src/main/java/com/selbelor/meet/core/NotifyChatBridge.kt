package com.selbelor.meet.core

import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.laterChanged
import com.selbelor.meet.chat.scheduleMeetingReminders
import com.selbelor.meet.notify.NotifyCacheWriter
import com.selbelor.meet.notify.NotifyClearing
import com.selbelor.meet.notify.NotifyRefreshStep
import java.time.Instant

/**
 * The notification side's reach into the chat store: the local steps of a background refresh,
 * the conversations a tapped push may name, opening one, and the badge count. Without a loaded
 * store each answers "nothing to do".
 */
object NotifyChatBridge {

    /**
     * Runs the local [steps] of a refresh after the relay ones: clears notifications read past
     * per [reads] (and deleted ones when [NotifyRefreshStep.deletes] is in the list), rewrites the
     * cache (levels travel in it) and reschedules the reminders. True when a store caught up or
     * notifications were cleared.
     */
    suspend fun refresh(steps: List<NotifyRefreshStep>, reads: Map<String, Double>, now: Instant): Boolean {
        val chat = ChatStore.current
        var caughtUp = false
        if (NotifyRefreshStep.clearRead in steps) {
            val deleted = if (NotifyRefreshStep.deletes in steps) NotifyClearing.deletedMids(chat) else emptySet()
            if (NotifyClearing.clear(reads, chat, deleted) > 0) caughtUp = true
        }
        if (chat == null) return caughtUp
        if (NotifyRefreshStep.cache in steps || NotifyRefreshStep.levels in steps) NotifyCacheWriter.write(chat, now)
        if (NotifyRefreshStep.reminders in steps) {
            chat.scheduleMeetingReminders(now)
            chat.laterChanged()
        }
        return true
    }

    /**
     * Every conversation a push's `c` may stand for: the store's conversations plus the rooms of
     * pending invites ("room:<id>"). Null while no store is loaded, so the match is retried later.
     */
    fun pushConversations(model: MeetModel?): List<String>? {
        val chat = ChatStore.current ?: return null
        val keys = LinkedHashSet<String>(chat.notifyConversationKeys())
        model?.invites?.value?.forEach { invite ->
            str(invite, "room")?.takeIf { it.isNotEmpty() }?.let { keys.add("room:$it") }
        }
        return keys.toList()
    }

    /** Opens the conversation [target] (its key id) in the chat store. */
    fun openFromNotification(target: String) {
        ChatStore.current?.openFromNotification(target)
    }

    /** The store's total unread count, or null without a store. */
    fun totalUnread(): Int? = ChatStore.current?.let { it.totalUnread.toInt() }
}
