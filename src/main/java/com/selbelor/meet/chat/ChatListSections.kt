package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConversation
import com.selbelor.meet.core.ChatMeeting

/** Splits chat conversations and meeting chats into the chat list's sections. */
object ChatListSections {
    /** Which slice of the list the user is viewing. */
    enum class Show { all, unread, chats, channels, meetings;
        val rawValue get() = name
        val id get() = rawValue
        val title get() = when (this) { all -> "All"; unread -> "Unread"; chats -> "Chats"; channels -> "Channels"; meetings -> "Meeting chats" }
    }

    /** A built-in section. */
    enum class ID { pinned, chats, meetings, channels;
        val rawValue get() = name
        val id get() = rawValue
        val title get() = when (this) { pinned -> "Pinned"; chats -> "Chats"; meetings -> "Meeting chats"; channels -> "Channels" }
    }

    data class MeetingChat(val meeting: ChatMeeting, val live: Boolean) { val id get() = meeting.room }

    /** A user-created section's resolved rows: its `convs` that are neither
     *  pinned nor taken by an earlier section, with meeting chats kept apart
     *  in `meetings`. */
    data class Custom(val section: ChatSection, var rows: List<ChatConversation>, var meetings: List<MeetingChat>) { val id get() = section.id }

    data class Lists(
        var pinned: List<ChatConversation> = emptyList(),
        var custom: List<Custom> = emptyList(),
        var chats: List<ChatConversation> = emptyList(),
        var meetings: List<MeetingChat> = emptyList(),
        var channels: List<ChatConversation> = emptyList(),
        var showChannels: Boolean = true,
    ) { fun isEmpty() = pinned.isEmpty() && chats.isEmpty() && meetings.isEmpty() && channels.isEmpty() && custom.all { it.rows.isEmpty() && it.meetings.isEmpty() } }

    const val meetingChatSeconds = 7 * 24 * 3600.0
    fun meetingKey(room: String) = "meeting:$room"  // key of a meeting chat in a section's convs

    fun build(conversations: List<ChatConversation>, pinned: List<String>,
              meetings: List<ChatMeeting>, show: Show, now: Double,
              sections: List<ChatSection> = emptyList()): Lists {
        var l = Lists()
        val feed = conversations.filter { matches(it, show) }
        // First conversation per id wins
        val byID = feed.distinctBy { it.id }.associateBy { it.id }
        // The pinned list is walked from its end, so the last pinned id shows first. Pinned ids
        // that the current filter drops or that have no conversation are skipped.
        l.pinned = pinned.asReversed().mapNotNull { byID[it] }

        val claimed = l.pinned.map { it.id }.toMutableSet()
        val mc = if (show == Show.all || show == Show.meetings) meetingChats(meetings, now) else emptyList()
        // First meeting chat per key wins
        val meetingByKey = mc.distinctBy { meetingKey(it.meeting.room) }.associateBy { meetingKey(it.meeting.room) }
        l.custom = sections.map { sec ->
            val rows = mutableListOf<ChatConversation>()
            val meets = mutableListOf<MeetingChat>()
            for (id in sec.convs) {
                // A conversation or meeting chat lands in at most one place. Pinned rows claim
                // first, then sections in order, so an id listed in two sections only shows in the
                // earlier one.
                if (id in claimed) continue
                val conv = byID[id]
                if (conv != null) { rows += conv; claimed += id; continue }
                // Only tried when no conversation has this id, so a conversation shadows a meeting
                // chat with the same key.
                meetingByKey[id]?.let { meets += it; claimed += id }
            }
            // Rows sort newest first, while meeting chats keep the section's own order.
            if (rows.size > 1) rows.sortByDescending { it.lastTS }
            Custom(sec, rows, meets)
        }.filter { show == Show.all || it.rows.isNotEmpty() || it.meetings.isNotEmpty() }
        val rest = feed.filter { it.id !in claimed }.sortedByDescending { it.lastTS }
        l.chats = rest.filter { it.kind != ChatConversation.Kind.channel }
        val rawChannels = rest.filter { it.kind == ChatConversation.Kind.channel }
        // Channels ignore recency: unread ones come first, then they sort by title,
        // case-insensitively.
        l.channels = rawChannels.sortedWith { a, b ->
            val au = isUnread(a); val bu = isUnread(b)
            if (au != bu) return@sortedWith if (au) -1 else 1
            a.title.compareTo(b.title, ignoreCase = true)
        }
        l.meetings = mc.filter { meetingKey(it.meeting.room) !in claimed }
        l.showChannels = show == Show.all || show == Show.channels || rawChannels.isNotEmpty()
        return l
    }

    fun matches(c: ChatConversation, show: Show): Boolean = when (show) {
        Show.all -> true
        Show.unread -> isUnread(c)
        Show.chats -> c.kind != ChatConversation.Kind.channel
        Show.channels -> c.kind == ChatConversation.Kind.channel
        // Meeting chats come only from meetingChats, so this filter leaves every conversation out.
        Show.meetings -> false
    }
    fun isUnread(c: ChatConversation) = c.unread > 0 || c.mentions > 0

    /** Uncanceled meetings that have started and ended less than 7 days ago,
     *  one per room (the latest start); live ones first, then newest first. */
    fun meetingChats(meetings: List<ChatMeeting>, now: Double): List<MeetingChat> {
        val byRoom = LinkedHashMap<String, ChatMeeting>()
        for (m in meetings) {
            if (m.canceled != null) continue
            if (m.start > now) continue
            // The window is 7 × 24 × 3600 = 604800 seconds. A meeting that ended exactly that long
            // ago is still kept.
            if (m.end < now - meetingChatSeconds) continue
            val existing = byRoom[m.room]
            // On equal starts, the meeting seen first for the room is kept.
            if (existing != null && existing.start >= m.start) continue
            byRoom[m.room] = m
        }
        // A meeting chat is live until its end time is reached.
        return byRoom.values.map { MeetingChat(it, now < it.end) }
            .sortedWith { a, b ->
                if (a.live != b.live) return@sortedWith if (a.live) -1 else 1
                b.meeting.start.compareTo(a.meeting.start)
            }
    }

    // MARK: - Collapsed-section persistence
    fun collapsed(raw: String): Set<ID> =
        raw.split(",").filter { it.isNotEmpty() }.mapNotNull { tok -> ID.entries.firstOrNull { it.rawValue == tok } }.toSet()

    /** The raw ids that pass [ChatSectionRules.validID], in first-seen order;
     *  duplicates keep their first occurrence. */
    fun collapsedCustom(raw: String): List<String> {
        val out = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (tok in raw.split(",")) {
            if (tok.isEmpty()) continue
            if (!ChatSectionRules.validID(tok)) continue
            if (seen.add(tok)) out += tok
        }
        return out
    }

    fun setCollapsed(raw: String, id: ID, on: Boolean): String {
        val builtIn = collapsed(raw).toMutableSet()
        if (on) builtIn += id else builtIn -= id
        // The output lists built-ins in enum declaration order, then custom ids. Tokens that are
        // unknown or fail validID are dropped from the string.
        return join(builtIn, collapsedCustom(raw))
    }

    fun setCollapsed(raw: String, custom: String, on: Boolean): String {
        val ids = collapsedCustom(raw).filter { it != custom }.toMutableList()
        // An invalid id is still removed when present but is never added.
        if (on && ChatSectionRules.validID(custom)) ids += custom
        return join(collapsed(raw), ids)
    }

    private fun join(builtIn: Set<ID>, custom: List<String>): String =
        (ID.entries.filter { it in builtIn }.map { it.rawValue } + custom).joinToString(",")

    /** Badge-counted unreads for a section, folded by each conversation's
     *  notify level. */
    fun unreadCount(rows: List<ChatConversation>, level: (ChatConversation) -> ChatNotifyLevel): Int =
        rows.sumOf { ChatNotifyRules.badge(level(it), it.unread.toInt(), it.mentions.toInt()) }

    /** Header text with the count appended only while collapsed and non-zero. */
    fun headerLabel(id: ID, collapsed: Boolean, unread: Int): String =
        headerLabel(id.title, collapsed, unread)

    /** Same, for a plain title. */
    fun headerLabel(title: String, collapsed: Boolean, unread: Int): String =
        if (collapsed && unread > 0) "$title, $unread unread" else title
}
