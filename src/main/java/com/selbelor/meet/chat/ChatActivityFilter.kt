/*
 * Filters for the chat activity feed: all entries, unread entries or entries of a single kind.
 * Each filter gives a stable id, a display title and a predicate. The companion builds the ordered
 * list of filters to offer for a given feed.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatActivity

sealed class ChatActivityFilter {
    data object all : ChatActivityFilter()
    data object unread : ChatActivityFilter()
    data class kind(val k: ChatActivity.Kind) : ChatActivityFilter()

    val id: String
        get() =
            when (this) {
                is all -> "all"
                is unread -> "unread"
                is kind -> k.name
            }

    val title: String
        get() =
            when (this) {
                is all -> "All"
                is unread -> "Unread"
                is kind ->
                    when (k) {
                        ChatActivity.Kind.mention -> "Mentions"
                        ChatActivity.Kind.reply -> "Replies"
                        ChatActivity.Kind.reaction -> "Reactions"
                        ChatActivity.Kind.missedCall -> "Missed calls"
                        ChatActivity.Kind.invitation -> "Invitations"
                        ChatActivity.Kind.meeting -> "Meeting changes"
                        ChatActivity.Kind.reminder -> "Reminders"
                    }
            }

    fun matches(a: ChatActivity): Boolean =
        when (this) {
            is all -> true
            is unread -> !a.read
            is kind -> a.kind == k
        }

    companion object {
        /**
         * Fixes the display order of kind filters whatever order activities arrive in.
         */
        val kindOrder =
            listOf(
                ChatActivity.Kind.mention,
                ChatActivity.Kind.reply,
                ChatActivity.Kind.reaction,
                ChatActivity.Kind.missedCall,
                ChatActivity.Kind.invitation,
                ChatActivity.Kind.meeting,
                ChatActivity.Kind.reminder,
            )

        fun options(
            activity: List<ChatActivity>,
            selected: ChatActivityFilter,
        ): List<ChatActivityFilter> {
            val present = activity.map { it.kind }.toSet()
            val kinds =
                kindOrder.filter { k ->
                    k in present || selected == kind(k)
                }
            return (listOf(all, unread) + kinds.map { kind(it) })
        }
    }
}
