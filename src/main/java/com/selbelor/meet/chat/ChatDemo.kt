/*
 * Fills a ChatStore with a fixed cast of fictional people, DMs, channels, a thread, uploads, saved
 * items, activity and meetings, then can point the UI at one scene picked by the LMChatDemo
 * default. fill is the single entry point and writes store fields directly. Most records are built
 * by passing raw maps to the same factories used for decoded data (ChatMessage, ChatChannel.from,
 * ChatMeeting.from). The private helpers msg, channel, activity and meeting supply the shared
 * keys, so each seed call only states what differs. Every timestamp is an offset in seconds from
 * one chatNow() reading, so the data always looks recent.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.AppLog
import com.selbelor.meet.core.ChatActivity
import com.selbelor.meet.core.ChatCallRoom
import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMeeting
import com.selbelor.meet.core.ChatMeetingLink
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.ChatOrg
import com.selbelor.meet.core.ChatSavedItem
import com.selbelor.meet.core.ChatStatus
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.Person
import com.selbelor.meet.core.PersonDevice
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Seeds [ChatStore] with fictional demo data for screenshots, in debug builds only.
 *
 * The `LMChatDemo` default picks the scene to open; scenes navigate via
 * [ChatStore.path]/[ChatStore.tab]. The caches are seeded through the same
 * map shapes the decoders read.
 */
@Suppress("MagicNumber")
object ChatDemo {

    /**
     * Principal ids used as keys in names, orgs, statuses, dms and the message from/to fields;
     * nameOf maps these same five to display names, and me becomes chat.demoMe.
     */
    const val me = "enrique@lucid.example"
    const val ann = "ann@lucid.example"
    const val ben = "ben@lucid.example"
    const val carla = "carla@partner.example"
    const val dev = "dev@lucid.example"

    /**
     * Conversation ids; root is the id of the design message that owns the thread, and it also
     * forms the thread cache key "channel:$design|$root".
     */
    const val design = "c-0a1b2c3d4e5f6a7b"
    const val ops = "c-9f8e7d6c5b4a3f2e"
    const val group = "g-41c2d93e7f0a55b16c2d"
    const val root = "d0000000000000r1"

    /**
     * Needs both debug logging and the LMChatDemo default to be set; fill itself checks only
     * AppLog.debug and treats a missing default as the "list" scene.
     */
    val active: Boolean
        get() = AppLog.debug && Defaults.standard.string("LMChatDemo") != null

    @Suppress("LongMethod")
    fun fill(chat: ChatStore) {
        // Keeps release builds unseeded even when a caller does not check active first.
        if (!AppLog.debug) return
        // Reference time for all seeds: now - 5400 is 90 minutes ago, and now - 172800 is two days
        // ago.
        val now = chatNow()

        chat.demoMe = me
        chat.names = mapOf(
            me to "Enrique Martinez",
            ann to "Ann Lee",
            ben to "Ben Ortiz",
            carla to "Carla Diaz",
            dev to "Dev Patel"
        )
        // myOrg keeps ChatOrg.from's nullable result, while the orgs map below applies !!, which
        // throws if from returns null for those maps.
        chat.myOrg = ChatOrg.from(mapOf("id" to "lucid", "label" to "Lucid"))
        chat.myStatus = ChatStatus("available", "")

        chat.orgs = mapOf(
            ann to ChatOrg.from(mapOf("id" to "lucid", "label" to "Lucid"))!!,
            ben to ChatOrg.from(mapOf("id" to "lucid", "label" to "Lucid"))!!,
            dev to ChatOrg.from(mapOf("id" to "lucid", "label" to "Lucid"))!!,
            carla to ChatOrg.from(mapOf("id" to "partner", "label" to "Partner Co"))!!
        )
        chat.statuses = mapOf(
            ann to ChatStatus("available", "Reviewing the deck"),
            ben to ChatStatus("busy", ""),
            carla to ChatStatus("away", "Back at 2")
        )

        // Presence: Ann is in a call on one of her devices.
        val annRoom = ChatCallRoom.dm(me, ann)
        // The device carries annRoom, the same DM room id as Ann's Person entry, which is what
        // shows her as in a call with me.
        val annDevice = PersonDevice("a1", "Ann's laptop", annRoom)
        // Dev is offline with a last-seen time two hours back (now - 7200); the other three are
        // online and not in a call.
        chat.demoPeople = listOf(
            Person(ann, "Ann Lee", true, annRoom, listOf(annDevice), now),
            Person(ben, "Ben Ortiz", true, "", emptyList(), now),
            Person(carla, "Carla Diaz", true, "", emptyList(), now),
            Person(dev, "Dev Patel", false, "", emptyList(), now - 7200)
        )

        // Conversations list: exercise every row decoration at once.
        val annMsgs = listOf(
            msg("a1", ann, me, text = "Morning! Did you see the new launch deck?", ts = now - 5400),
            msg("a2", me, ann, text = "Yes, looks great. Two small notes on slide 4.",
                ts = now - 5300, extra = mapOf("reactions" to mapOf("\uD83D\uDC4D" to listOf(ann)))),
            msg(
                "a3", ann, me, text = "Here is the latest version.", ts = now - 4000,
                extra = mapOf("files" to listOf(mapOf(
                    "id" to "f1", "name" to "Launch deck v7.pdf", "size" to 2457600L,
                    "type" to "application/pdf", "sha256" to "", "from" to ann,
                    "from_name" to "Ann Lee", "ts" to now - 4000, "scope" to "dm"
                )))
            ),
            msg(
                "a4", me, ann, text = "Thanks! The pricing page is here: https://www.example.com/pricing",
                ts = now - 3000,
                extra = mapOf("preview" to mapOf(
                    "url" to "https://www.example.com/pricing", "title" to "Pricing and plans",
                    "description" to "", "site" to "www.example.com"
                ), "pinned" to mapOf("by" to ann, "ts" to now - 2900))
            ),
            msg(
                "a5", ann, me, text = "Which day works for the review?", ts = now - 1800,
                extra = mapOf("poll" to mapOf(
                    "id" to "p1", "question" to "Review day", "multiple" to false,
                    "anonymous" to false, "closed" to null, "by" to ann,
                    "options" to listOf(
                        mapOf("id" to "o1", "text" to "Thursday", "votes" to 2L),
                        mapOf("id" to "o2", "text" to "Friday", "votes" to 1L)
                    ),
                    "voters" to mapOf("o1" to listOf(ann, me), "o2" to listOf(ben)),
                    "mine" to listOf("o1")
                ))
            ),
            msg(
                "a6", ann, me, text = "Thursday it is. I fixed the typo too.", ts = now - 600,
                extra = mapOf(
                    "edited" to now - 500,
                    "reply_to" to mapOf("id" to "a2", "name" to "Enrique Martinez",
                        "text" to "Yes, looks great. Two small notes on slide 4.")
                )
            ),
            msg("a7", me, ann, text = "Perfect, see you then.", ts = now - 300)
        )
        // These appends add to what the store already holds, so a second fill replaces only the
        // same keys and leaves other entries in place.
        chat.dms = chat.dms + (ann to annMsgs)
        chat.readByThem = chat.readByThem + (ann to (now - 200))
        // Pins come from the messages themselves: only a4 has a "pinned" entry, so the dm:$ann pin
        // list holds that one message.
        chat.pins = chat.pins + (
            "dm:$ann" to annMsgs.filter { it.pinned != null }
            )
        // Ben and Dev get only a last-message cache and no message list, so their rows show
        // preview text and no loaded history; Ben's unread count of 2 is set on its own.
        chat.dmLast = chat.dmLast + (ben to ChatLastCache(
            from = ben, fromName = "Ben Ortiz", text = "Can you join the 3 pm call?", ts = now - 900
        ))
        chat.dmUnread = chat.dmUnread + (ben to 2)
        // Dev's row previews a two-day-old message from me whose text is "Message deleted".
        chat.dmLast = chat.dmLast + (dev to ChatLastCache(
            from = me, fromName = "Enrique Martinez", text = "Message deleted",
            ts = now - 172800
        ))

        // Channels.
        chat.channels = mapOf(
            design to channel(design, "public", "design", "Product design and reviews",
                listOf(me, ann, ben, dev), now - 1200, unread = 4, mentions = 1),
            ops to channel(ops, "private", "ops", "Deployments", listOf(me, ben),
                now - 86400, unread = 0, mentions = 0),
            group to channel(group, "group", "", "Launch crew", listOf(me, ann, carla),
                now - 120, unread = 3, mentions = 0)
        )
        // A channel not in chat.channels and without me among its members, so it appears only in
        // the browse list.
        chat.browse = listOf(channel("c-1111222233334444", "public", "random",
            "Anything goes", listOf(ann, ben), now, 0, 0))

        // Channel activity: a root with a live thread, and mention + reply + reaction traffic.
        val designMsgs = listOf(
            msg(root, ben, channel = design, text = "New icon set is ready for review.",
                ts = now - 7200, extra = mapOf(
                    "replies" to 3L, "last_reply" to now - 1500,
                    "repliers" to listOf(ann, dev, ben)
                )),
            msg("d2", dev, channel = design, text = "@Enrique Martinez can you check the dark mode colors?",
                ts = now - 1300, extra = mapOf("mentions" to listOf(me))),
            msg("d3", ann, channel = design, text = "Uploaded the contrast report.",
                ts = now - 1200, extra = mapOf("reactions" to mapOf(
                    "\uD83C\uDF89" to listOf(ben, dev), "\uD83D\uDC40" to listOf(me)
                )))
        )
        // The root's extras claim 3 replies, a last reply at now - 1500 and three repliers; the
        // thread below matches this, with t3 at now - 1500.
        chat.channelMsgs = chat.channelMsgs + (design to designMsgs)
        // The thread list starts with the root message itself, followed by replies whose "thread"
        // extra points back at root.
        chat.threads = chat.threads + ("channel:$design|$root" to listOf(
            designMsgs[0],
            msg("t1", ann, channel = design, text = "Love the new ones.",
                ts = now - 3000, extra = mapOf("thread" to root)),
            msg("t2", dev, channel = design, text = "The calendar icon looks small at 16 px.",
                ts = now - 2000, extra = mapOf("thread" to root)),
            msg("t3", ben, channel = design, text = "Good catch, fixing it.",
                ts = now - 1500, extra = mapOf("thread" to root))
        ))
        // g2 at now - 120 lines up with the last value given to the group channel above.
        chat.channelMsgs = chat.channelMsgs + (group to listOf(
            msg("g1", carla, channel = group, text = "Contract is signed on our side.", ts = now - 400),
            msg("g2", ann, channel = group, text = "Great news!", ts = now - 120)
        ))

        // Carla is typing in the group.
        chat.typing = chat.typing + ("channel:$group" to mapOf(
            carla to ChatTyping("Carla Diaz", Instant.now().plusSeconds(3600))
        ))
        // Uses the same "channel:" key form as the typing map and the activity conv fields.
        chat.pinnedConvs = listOf("channel:$group")

        // Information screens.
        chat.uploads = listOf(ChatUpload(
            id = "u1", conv = "dm:$ann", name = "Screen recording.mov",
            size = 48_000_000, sent = 19_000_000, error = ""
        ))
        // Points at message a4 in the Ann DM by id; ts equals a4's timestamp, and saved is a later
        // moment.
        chat.saved = listOf(ChatSavedItem(
            conv = "dm:$ann", message = "a4", fromName = "Enrique Martinez",
            text = "Thanks! The pricing page is here: https://www.example.com/pricing",
            saved = now - 2000, ts = now - 3000
        ))

        // Activity feed with mixed read states.
        chat.activity = listOf(
            activity(ChatActivity.Kind.mention, "Dev Patel mentioned you in #design",
                "can you check the dark mode colors?", now - 1300, conv = "channel:$design", message = "d2"),
            activity(ChatActivity.Kind.reply, "Ben Ortiz replied in a thread in #design",
                "Good catch, fixing it.", now - 1500, conv = "channel:$design", thread = root),
            activity(ChatActivity.Kind.reaction, "Ann Lee reacted \uD83D\uDC4D to your message",
                "Yes, looks great. Two small notes on slide 4.", now - 5200, conv = "dm:$ann", message = "a2"),
            activity(ChatActivity.Kind.missedCall, "Missed call from Ben Ortiz", "Lucid Meet call",
                now - 7000, conv = "dm:$ben", read = true),
            activity(ChatActivity.Kind.invitation, "Ann Lee invited you to Launch review",
                "Thursday 10:00 AM", now - 86000, read = true),
            activity(ChatActivity.Kind.meeting, "Carla Diaz accepted Partner sync",
                "Tomorrow 3:00 PM", now - 90000, read = true)
        )

        // Calendar: meetings today and tomorrow.
        val dayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond().toDouble()
        // dayStart is local midnight in the system zone. So the 60-minute meeting starts at 16:00
        // today, Partner sync at 15:00 tomorrow (dayStart + 86400 + 15 * 3600), and the standup 20
        // minutes from now. Budget check carries a cancel time one hour ago.
        chat.meetings = listOf(
            meeting("m-aaaabbbbcc", "Daily standup", now + 1200, 15.0, ben, "accept"),
            meeting("m-ccccddddee", "Design review", dayStart + 16 * 3600, 60.0, me, null),
            meeting("m-eeeeffffgg", "Partner sync", dayStart + 86400 + 15 * 3600, 30.0, carla, "tentative"),
            meeting("m-gggghhhhii", "Budget check", dayStart + 86400 + 11 * 3600, 30.0,
                dev, "none", canceled = now - 3600)
        )

        // An unset default becomes "list", which matches no branch, as does any unknown value;
        // path and tab then stay as they were.
        when (Defaults.standard.string("LMChatDemo") ?: "list") {
            "conversation" -> chat.path = listOf(ChatRoute.Conversation(ChatConvKey.dm(ann)))
            "channel" -> chat.path = listOf(ChatRoute.Conversation(ChatConvKey.channel(design)))
            "thread" -> {
                // The channel route comes first, so going back from the thread lands in the design
                // conversation.
                chat.path = listOf(
                    ChatRoute.Conversation(ChatConvKey.channel(design)),
                    ChatRoute.Thread(ChatConvKey.channel(design), root)
                )
            }
            "group" -> chat.path = listOf(ChatRoute.Conversation(ChatConvKey.channel(group)))
            "info" -> chat.path = listOf(
                ChatRoute.Conversation(ChatConvKey.channel(design)),
                ChatRoute.Info(ChatConvKey.channel(design))
            )
            "browse" -> chat.path = listOf(ChatRoute.Browse)
            "newchat" -> chat.path = listOf(ChatRoute.NewChat)
            "calendar" -> chat.tab = ChatTab.calendar
            "activity" -> chat.tab = ChatTab.activity
            "you" -> chat.tab = ChatTab.you
            "settings" -> {
                // The settings and saved scenes both switch to the You tab and then set youPath to
                // a single route.
                chat.tab = ChatTab.you
                chat.youPath = listOf(YouRoute.settings)
            }
            "saved" -> {
                chat.tab = ChatTab.you
                chat.youPath = listOf(YouRoute.saved)
            }
            "link" -> chat.pendingMeetingLink = ChatMeetingLink(
                room = "m-k3x9q2ab7d", relay = "", title = "Quarterly planning"
            )
        }
    }

    /**
     * Builds the raw map ChatMessage reads: from_name comes from nameOf, reactions default to an
     * empty map, and to or channel stay empty strings when not given.
     */
    private fun msg(
        id: String,
        from: String,
        to: String = "",
        channel: String = "",
        text: String,
        ts: Double,
        extra: Map<String, Any?> = emptyMap()
    ): ChatMessage {
        // The linked map keeps keys in insertion order.
        val body = linkedMapOf<String, Any?>(
            "id" to id, "from" to from, "from_name" to nameOf(from),
            "to" to to, "channel" to channel, "text" to text, "ts" to ts,
            "reactions" to emptyMap<String, Any>()
        )
        // extra is applied after the defaults, so it can override any base key, as a2 and d3 do
        // for "reactions".
        body.putAll(extra)
        return ChatMessage(body)
    }

    /**
     * A principal outside the five demo ids falls back to the id itself.
     */
    private fun nameOf(p: String): String = mapOf(
        me to "Enrique Martinez", ann to "Ann Lee", ben to "Ben Ortiz",
        carla to "Carla Diaz", dev to "Dev Patel"
    )[p] ?: p

    /**
     * Sets created_by to me and created to 30 days (2,592,000 s) before last; the !! throws if
     * ChatChannel.from returns null.
     */
    private fun channel(
        id: String,
        kind: String,
        name: String,
        topic: String,
        members: List<String>,
        last: Double,
        unread: Long,
        mentions: Long
    ): ChatChannel = ChatChannel.from(mapOf(
        "id" to id, "kind" to kind, "name" to name, "topic" to topic,
        "created_by" to me, "members" to members, "created" to last - 2_592_000,
        "archived" to null, "last" to last, "unread" to unread, "mentions" to mentions
    ))!!

    /**
     * Every call gets a fresh uppercase random UUID as its id, so activity ids differ between
     * runs; the ninth constructor argument is always passed as null.
     */
    private fun activity(
        kind: ChatActivity.Kind,
        title: String,
        detail: String,
        ts: Double,
        conv: String? = null,
        message: String? = null,
        thread: String? = null,
        read: Boolean = false
    ) = ChatActivity(
        UUID.randomUUID().toString().uppercase(), kind, title, detail,
        ts, conv, message, thread, null, read
    )

    /**
     * Everyone except the organizer becomes an attendee. Only my entry takes response, with null
     * becoming "none"; all others "accept".
     */
    @Suppress("SameParameterValue")
    private fun meeting(
        room: String,
        title: String,
        start: Double,
        minutes: Double,
        organizer: String,
        response: String?,
        canceled: Double? = null
    ): ChatMeeting {
        val attendees = listOf(ann, ben, carla, dev, me)
            .filter { it != organizer }
            .map {
                mapOf(
                    "principal" to it, "name" to nameOf(it),
                    "response" to (if (it == me) (response ?: "none") else "accept")
                )
            }
        // end is in seconds, so start + 60 * minutes gives 900 seconds for the 15-minute standup;
        // the !! throws if ChatMeeting.from returns null.
        return ChatMeeting.from(mapOf(
            "id" to room, "room" to room, "title" to title, "description" to "Agenda in the channel.",
            "start" to start, "end" to start + 60 * minutes, "recurrence" to "none",
            "organizer" to mapOf("principal" to organizer, "name" to nameOf(organizer)),
            "attendees" to attendees, "canceled" to canceled
        ))!!
    }
}
