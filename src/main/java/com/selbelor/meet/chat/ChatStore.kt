package com.selbelor.meet.chat

import android.graphics.Bitmap
import com.selbelor.meet.AppCore
import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatE2EEPolicy
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.chate2ee.ChatLocalStore
import com.selbelor.meet.core.ChatActivity
import com.selbelor.meet.core.ChatCallRoom
import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatConversation
import com.selbelor.meet.core.ChatMeeting
import com.selbelor.meet.core.ChatMeetingLink
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.ChatOrg
import com.selbelor.meet.core.ChatReplyRef
import com.selbelor.meet.core.ChatSavedItem
import com.selbelor.meet.core.ChatSearchHit
import com.selbelor.meet.core.ChatStatus
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.NotifyCategory
import com.selbelor.meet.core.Person
import com.selbelor.meet.core.PresenceShown
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.ScenePhase
import com.selbelor.meet.core.SmsConv
import com.selbelor.meet.core.SmsMessage
import com.selbelor.meet.core.SmsNumber
import com.selbelor.meet.core.Store
import com.selbelor.meet.core.chatNumber
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.core.str
import com.selbelor.meet.notify.LucidSounds
import com.selbelor.meet.notify.NotifyCacheWriter
import com.selbelor.meet.notify.NotifyCenter
import com.selbelor.meet.notify.NotifyContent
import com.selbelor.meet.notify.NotifyPreview
import com.selbelor.meet.notify.NotifyPrefs
import com.selbelor.meet.notify.NotifyWords
import com.selbelor.meet.notify.PushSeal
import java.io.File
import java.text.BreakIterator
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Serializers for persisted chat state. */
internal val dmLastSerializer = MapSerializer(String.serializer(), ChatLastCache.serializer())
internal val activitySerializer = ListSerializer(ChatActivity.serializer())
internal val savedSerializer = ListSerializer(ChatSavedItem.serializer())
internal val stringsSerializer = ListSerializer(String.serializer())
internal val scheduledSerializer = ListSerializer(ChatScheduledItem.serializer())
internal val remindersSerializer = ListSerializer(ChatReminder.serializer())
internal val timesSerializer = MapSerializer(String.serializer(), Double.serializer())

/**
 * Seconds since the epoch, with a fractional part.
 */
internal fun chatNow(): Double = System.currentTimeMillis() / 1000.0

/** Safe UTF-16 prefix of [n] visible characters (grapheme clusters) without splitting a surrogate. */
internal fun String.characterPrefix(n: Int): String {
    if (n <= 0) return ""
    // UTF-16 length is never less than the cluster count, so short strings already fit.
    if (length <= n) return this
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(this)
    var end = 0
    repeat(n) {
        end = iterator.next()
        // With fewer than n clusters, the whole string is returned.
        if (end == BreakIterator.DONE) return this
    }
    return substring(0, end)
}

// A MutableStateFlow read and written as a plain property: `var x by _x`.
private operator fun <T> MutableStateFlow<T>.getValue(thisRef: Any?, property: KProperty<*>): T = value
private operator fun <T> MutableStateFlow<T>.setValue(thisRef: Any?, property: KProperty<*>, v: T) { value = v }

/**
 * The chat store: one per process ([ChatDataInit.store]), attached to the model once it is signed
 * in. It holds the chat state the screens observe (each observable field has a `…Flow`), the
 * local state kept sealed per account (last-message cache, activity, saved items, pinned
 * conversations, prefs, scheduled messages, reminders, hidden conversations and unread marks),
 * and the conversation jobs: sync, history, send, edit, delete, react, pin, read state, channels,
 * calls and the model's live events. The sealed paths, files, emoji, prefs, calendar, scheduled
 * messages and apps are its extensions in the ChatStore*.kt files.
 */
class ChatStore : com.selbelor.meet.core.ChatStore {

    /** Outgoing and incoming message cues. */
    enum class ChatSound { sent, received }

    companion object {
        /** The attached store; null until [attach]. */
        @Volatile
        var current: ChatStore? = null
            private set

        /** Where downloaded files live: `<files>/<account>/<id>/<name>`. */
        val filesRoot: File
            get() = File(ChatDataInit.context?.filesDir ?: File(System.getProperty("java.io.tmpdir") ?: "."), "LucidMeetFiles")

        /** How long a typing mark lasts without a newer one. */
        internal const val typingSeconds = 6L
    }

    /** The e2ee engine this store seals and opens with: the process's own unless set, one a phone. */
    var e2ee: ChatE2EEService
        get() = ownE2EE ?: ChatE2EEService.shared
        set(v) { ownE2EE = v }
    private var ownE2EE: ChatE2EEService? = null

    /** The relay's event shells folded over this store's messages, and its own event counters. */
    internal val glue = ChatE2EEGlue()

    /** The model this store is attached to; null before [attach]. */
    var model: MeetModel? = null
        private set

    /** The store's own scope; its work runs on the main thread. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Sealed local files are written one at a time, off the main thread, in the order they were set.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val saves = Dispatchers.IO.limitedParallelism(1)

    // ── navigation and UI state ──────────────────────────────────────────────────────────────

    private val _tab = MutableStateFlow(ChatTab.chat)
    val tabFlow: StateFlow<ChatTab> = _tab
    var tab by _tab

    private val _path = MutableStateFlow<List<ChatRoute>>(emptyList())
    val pathFlow: StateFlow<List<ChatRoute>> = _path
    var path by _path

    private val _youPath = MutableStateFlow<List<YouRoute>>(emptyList())
    val youPathFlow: StateFlow<List<YouRoute>> = _youPath
    var youPath by _youPath

    /** The conversation id (`dm:…`, `channel:…`, `sms:…`) on screen, if any. */
    private val _openConv = MutableStateFlow<String?>(null)
    val openConvFlow: StateFlow<String?> = _openConv
    var openConv by _openConv

    private val _pendingMeetingLink = MutableStateFlow<ChatMeetingLink?>(null)
    val pendingMeetingLinkFlow: StateFlow<ChatMeetingLink?> = _pendingMeetingLink
    var pendingMeetingLink by _pendingMeetingLink

    /** The message a conversation should scroll to when it opens. */
    private val _focusMessage = MutableStateFlow<String?>(null)
    val focusMessageFlow: StateFlow<String?> = _focusMessage
    var focusMessage by _focusMessage

    /** The last failure to show; empty when there is none. */
    private val _note = MutableStateFlow("")
    val noteFlow: StateFlow<String> = _note
    var note by _note

    // The setters as functions, for callers that pass them on; their JVM names differ from the
    // properties' own setters.
    @JvmName("changeTab") fun setTab(t: ChatTab) { tab = t }
    @JvmName("changePath") fun setPath(p: List<ChatRoute>) { path = p }
    @JvmName("changePendingMeetingLink") fun setPendingMeetingLink(link: ChatMeetingLink?) { pendingMeetingLink = link }
    @JvmName("changeFocusMessage") fun setFocusMessage(id: String?) { focusMessage = id }
    @JvmName("changeNote") fun setNote(text: String) { note = text }

    // ── conversations ────────────────────────────────────────────────────────────────────────

    /** DM history per peer. */
    private val _dms = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    val dmsFlow: StateFlow<Map<String, List<ChatMessage>>> = _dms
    var dms by _dms

    /** The last message of each DM, kept while its history is not loaded. */
    private val _dmLast = MutableStateFlow<Map<String, ChatLastCache>>(emptyMap())
    val dmLastFlow: StateFlow<Map<String, ChatLastCache>> = _dmLast
    var dmLast: Map<String, ChatLastCache>
        get() = _dmLast.value
        set(v) { _dmLast.value = v; persist("chat-dm-last", v, dmLastSerializer) }

    private val _dmUnread = MutableStateFlow<Map<String, Int>>(emptyMap())
    val dmUnreadFlow: StateFlow<Map<String, Int>> = _dmUnread
    var dmUnread by _dmUnread

    /** How far each DM peer has read (epoch seconds), from their read receipts. */
    private val _readByThem = MutableStateFlow<Map<String, Double>>(emptyMap())
    val readByThemFlow: StateFlow<Map<String, Double>> = _readByThem
    var readByThem by _readByThem

    /** The channels and groups I am in, by id. */
    private val _channels = MutableStateFlow<Map<String, ChatChannel>>(emptyMap())
    val channelsFlow: StateFlow<Map<String, ChatChannel>> = _channels
    var channels by _channels

    /** Channels I could join. */
    private val _browse = MutableStateFlow<List<ChatChannel>>(emptyList())
    val browseFlow: StateFlow<List<ChatChannel>> = _browse
    var browse by _browse

    /** Channel history per channel id. */
    private val _channelMsgs = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    val channelMsgsFlow: StateFlow<Map<String, List<ChatMessage>>> = _channelMsgs
    var channelMsgs by _channelMsgs

    /** Thread lists keyed `<conversation id>|<root id>`, the root first. */
    private val _threads = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    val threadsFlow: StateFlow<Map<String, List<ChatMessage>>> = _threads
    var threads by _threads

    /** Pinned messages per conversation id. */
    private val _pins = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    val pinsFlow: StateFlow<Map<String, List<ChatMessage>>> = _pins
    var pins by _pins

    /** Who is typing, per conversation id. */
    private val _typing = MutableStateFlow<Map<String, Map<String, ChatTyping>>>(emptyMap())
    val typingFlow: StateFlow<Map<String, Map<String, ChatTyping>>> = _typing
    var typing by _typing

    /** True while a sync runs. */
    private val _loading = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = _loading
    var loading by _loading

    // ── people ───────────────────────────────────────────────────────────────────────────────

    private val _orgs = MutableStateFlow<Map<String, ChatOrg>>(emptyMap())
    val orgsFlow: StateFlow<Map<String, ChatOrg>> = _orgs
    var orgs by _orgs

    private val _statuses = MutableStateFlow<Map<String, ChatStatus>>(emptyMap())
    val statusesFlow: StateFlow<Map<String, ChatStatus>> = _statuses
    var statuses by _statuses

    private val _names = MutableStateFlow<Map<String, String>>(emptyMap())
    val namesFlow: StateFlow<Map<String, String>> = _names
    var names by _names

    private val _myOrg = MutableStateFlow<ChatOrg?>(null)
    val myOrgFlow: StateFlow<ChatOrg?> = _myOrg
    var myOrg by _myOrg

    /** My status; an empty state means none is set. */
    private val _myStatus = MutableStateFlow(ChatStatus("", ""))
    val myStatusFlow: StateFlow<ChatStatus> = _myStatus
    var myStatus by _myStatus

    // ── local, sealed per account ───────────────────────────────────────────────────────────

    /** The activity feed, newest first. */
    private val _activity = MutableStateFlow<List<ChatActivity>>(emptyList())
    val activityFlow: StateFlow<List<ChatActivity>> = _activity
    override var activity: List<ChatActivity>
        get() = _activity.value
        set(v) { _activity.value = v; persist("chat-activity", v, activitySerializer) }

    private val _saved = MutableStateFlow<List<ChatSavedItem>>(emptyList())
    val savedFlow: StateFlow<List<ChatSavedItem>> = _saved
    var saved: List<ChatSavedItem>
        get() = _saved.value
        set(v) { _saved.value = v; persist("chat-saved", v, savedSerializer) }

    /** Conversation ids pinned to the top of the list. */
    private val _pinnedConvs = MutableStateFlow<List<String>>(emptyList())
    val pinnedConvsFlow: StateFlow<List<String>> = _pinnedConvs
    var pinnedConvs: List<String>
        get() = _pinnedConvs.value
        set(v) { _pinnedConvs.value = v; persist("chat-pinned", v, stringsSerializer) }

    /** The profile's prefs (notify levels, channel default, folders), shared through /v1/prefs. */
    private val _prefs = MutableStateFlow(ChatPrefs())
    val prefsFlow: StateFlow<ChatPrefs> = _prefs
    var prefs: ChatPrefs
        get() = _prefs.value
        set(v) { _prefs.value = v; persist("chat-prefs", v, ChatPrefs.serializer()) }

    private val _scheduled = MutableStateFlow<List<ChatScheduledItem>>(emptyList())
    val scheduledFlow: StateFlow<List<ChatScheduledItem>> = _scheduled
    var scheduled: List<ChatScheduledItem>
        get() = _scheduled.value
        set(v) { _scheduled.value = v; persist("chat-scheduled", v, scheduledSerializer) }

    private val _reminders = MutableStateFlow<List<ChatReminder>>(emptyList())
    val remindersFlow: StateFlow<List<ChatReminder>> = _reminders
    var reminders: List<ChatReminder>
        get() = _reminders.value
        set(v) { _reminders.value = v; persist("chat-reminders", v, remindersSerializer) }

    /** Archived DMs, hidden from the list until a new message arrives. */
    private val _hidden = MutableStateFlow<Set<String>>(emptySet())
    val hiddenFlow: StateFlow<Set<String>> = _hidden
    var hidden: Set<String>
        get() = _hidden.value
        set(v) { _hidden.value = v; persist("chat-hidden", v.toList(), stringsSerializer) }

    /** "Mark unread from here": per conversation id, the time from which messages count as unread. */
    private val _unreadFrom = MutableStateFlow<Map<String, Double>>(emptyMap())
    val unreadFromFlow: StateFlow<Map<String, Double>> = _unreadFrom
    var unreadFrom: Map<String, Double>
        get() = _unreadFrom.value
        set(v) { _unreadFrom.value = v; persist("chat-unread-from", v, timesSerializer) }

    /** The older local muted list, kept in chat-muted.json until migrated to the profile's prefs. */
    var migrateMuted: Set<String> = emptySet()

    // ── files, calendar, emoji ───────────────────────────────────────────────────────────────

    private val _uploads = MutableStateFlow<List<ChatUpload>>(emptyList())
    val uploadsFlow: StateFlow<List<ChatUpload>> = _uploads
    var uploads by _uploads
    val uploadTasks: MutableMap<String, Job> = mutableMapOf()

    /** Download progress (0…1) per file id. */
    private val _downloads = MutableStateFlow<Map<String, Double>>(emptyMap())
    val downloadsFlow: StateFlow<Map<String, Double>> = _downloads
    var downloads by _downloads

    private val _meetings = MutableStateFlow<List<ChatMeeting>>(emptyList())
    val meetingsFlow: StateFlow<List<ChatMeeting>> = _meetings
    var meetings by _meetings

    private val _meetingsNote = MutableStateFlow("")
    val meetingsNoteFlow: StateFlow<String> = _meetingsNote
    var meetingsNote by _meetingsNote

    private val _customEmoji = MutableStateFlow<Map<String, ChatCustomEmoji>>(emptyMap())
    val customEmojiFlow: StateFlow<Map<String, ChatCustomEmoji>> = _customEmoji
    var customEmoji by _customEmoji

    /** Downloaded emoji images by hash. */
    private val _emojiImages = MutableStateFlow<Map<String, Bitmap>>(emptyMap())
    val emojiImagesFlow: StateFlow<Map<String, Bitmap>> = _emojiImages
    var emojiImages by _emojiImages
    val emojiScaled: MutableMap<String, Bitmap> = mutableMapOf()
    val emojiLoading: MutableSet<String> = mutableSetOf()
    val emojiFailed: MutableSet<String> = mutableSetOf()

    // ── scheduled-message runner ─────────────────────────────────────────────────────────────

    /** Scheduled items being sent right now. */
    val sendingLater: MutableSet<String> = mutableSetOf()
    var laterTask: Job? = null

    // ── settings on this phone ───────────────────────────────────────────────────────────────

    /** Bumps whenever a setting on this phone changes, so settings screens recompose. */
    private val _settingsVersion = MutableStateFlow(0)
    val settingsVersionFlow: StateFlow<Int> = _settingsVersion

    /** Send read receipts ("Seen"). */
    var readReceipts: Boolean
        get() = com.selbelor.meet.core.Defaults.standard.bool("chat_read_receipts", true)
        set(v) { com.selbelor.meet.core.Defaults.standard.set("chat_read_receipts", v); _settingsVersion.value++ }

    /** Show link previews for links I send. */
    var linkPreviews: Boolean
        get() = com.selbelor.meet.core.Defaults.standard.bool("chat_link_previews", true)
        set(v) { com.selbelor.meet.core.Defaults.standard.set("chat_link_previews", v); _settingsVersion.value++ }

    /** Alert new messages while Lucid is open. */
    var notifyMessages: Boolean
        get() = com.selbelor.meet.core.Defaults.standard.bool("chat_notify_messages", true)
        set(v) { com.selbelor.meet.core.Defaults.standard.set("chat_notify_messages", v); _settingsVersion.value++ }

    // ── demo and SMS ─────────────────────────────────────────────────────────────────────────

    var demoMe: String? = null
    var demoPeople: List<Person> = emptyList()

    /** Text messages through the phone line. */
    val sms = ChatSms(this)

    // ── identity and connection ──────────────────────────────────────────────────────────────

    /** My principal. */
    val me: String get() = demoMe ?: model?.identity?.value?.email.orEmpty()

    /** The people the relay reports (the demo's in demo mode). */
    val people: List<Person> get() = if (ChatDemo.active) demoPeople else model?.people?.value ?: emptyList()

    /** The relay client and session, or null while not connected. */
    fun relayOrNull(): Pair<RelayClient, String>? {
        val m = model ?: return null
        val client = m.client ?: return null
        val session = m.session
        if (session.isEmpty()) return null
        return client to session
    }

    /** The relay client and session; throws while not connected. */
    fun relay(): Pair<RelayClient, String> =
        relayOrNull() ?: throw MeetError.Message("Not connected right now. Try again when you are back online.")

    fun log(line: String) { model?.log?.invoke(line) }

    /** Whether the app is in front. */
    fun appState(): ScenePhase = MeetModel.processPhase()

    /** Play a chat cue, when sounds in conversations are on. */
    fun play(sound: ChatSound) {
        if (NotifyPrefs.chatSounds) LucidSounds.play(sound.name)
    }

    /** Attach to the signed-in model: load this account's local state, hook hello and the e2ee
     *  engine, start the scheduled-message runner and sync. */
    fun attach(model: MeetModel) {
        this.model = model
        current = this
        AppCore.shared.chatStore = this
        loadLocal()
        e2ee.conversationForRoom = { conversationForCallRoom(it) }
        e2ee.membersOf = { members(it).toSet() }
        model.helloHooks["chat"] = { h ->
            e2ee.applyHello(h)
            ChatOrg.from(h["org"])?.let { myOrg = it }
            scope.launch { refresh() }
        }
        // A hello that came before this store attached carries the organization's terms too.
        model.lastHello.takeIf { it.isNotEmpty() }?.let { h -> e2ee.applyHello(h); ChatOrg.from(h["org"])?.let { myOrg = it } }
        // Inbox events the model does not take itself: messages, channels, meetings, docs and texts.
        model.eventHooks["chat"] = { e -> handleEvent(e) }
        scope.launch { LucidOpenChat.events.collect(NotificationOpenCollector(this@ChatStore)) }
        if (ChatDemo.active) ChatDemo.fill(this)
        startLaterRunner()
        scope.launch { refresh() }
    }

    /** Read this account's sealed local state (migrating older plaintext files once). */
    private fun loadLocal() {
        if (ChatDemo.active || me.isEmpty()) return
        local("chat-dm-last", dmLastSerializer)?.let { _dmLast.value = it }
        local("chat-activity", activitySerializer)?.let { _activity.value = it }
        local("chat-saved", savedSerializer)?.let { _saved.value = it }
        local("chat-pinned", stringsSerializer)?.let { _pinnedConvs.value = it }
        local("chat-prefs", ChatPrefs.serializer())?.let { _prefs.value = it }
        local("chat-scheduled", scheduledSerializer)?.let { _scheduled.value = it }
        local("chat-reminders", remindersSerializer)?.let { _reminders.value = it }
        local("chat-hidden", stringsSerializer)?.let { _hidden.value = it.toSet() }
        local("chat-unread-from", timesSerializer)?.let { _unreadFrom.value = it }
        migrateMuted = Store.load<List<String>>("chat-muted.json")?.toSet() ?: emptySet()
    }

    private fun <T : Any> local(name: String, serializer: KSerializer<T>): T? = try {
        ChatLocalStore.load(name, serializer, me) ?: ChatLocalStore.migrateLegacy("$name.json", serializer, me)
    } catch (e: Exception) {
        log("chat: $name not read: ${e.localizedDescription}")
        null
    }

    private fun <T> persist(name: String, value: T, serializer: KSerializer<T>) {
        if (ChatDemo.active) return
        val owner = me
        if (owner.isEmpty()) return
        scope.launch(saves) {
            if (!ChatLocalStore.save(name, value, serializer, owner)) log("chat: $name not saved")
        }
    }

    /** Forget everything about the account: on sign-out and account removal. */
    fun clearAccountState() {
        laterTask?.cancel(); laterTask = null
        uploadTasks.values.forEach { it.cancel() }; uploadTasks.clear()
        _tab.value = ChatTab.chat; _path.value = emptyList(); _youPath.value = emptyList()
        _openConv.value = null; _pendingMeetingLink.value = null; _focusMessage.value = null; _note.value = ""
        _dms.value = emptyMap(); _dmLast.value = emptyMap(); _dmUnread.value = emptyMap(); _readByThem.value = emptyMap()
        _channels.value = emptyMap(); _browse.value = emptyList(); _channelMsgs.value = emptyMap()
        _threads.value = emptyMap(); _pins.value = emptyMap(); _typing.value = emptyMap(); _loading.value = false
        _orgs.value = emptyMap(); _statuses.value = emptyMap(); _names.value = emptyMap()
        _myOrg.value = null; _myStatus.value = ChatStatus("", "")
        _activity.value = emptyList(); _saved.value = emptyList(); _pinnedConvs.value = emptyList()
        _prefs.value = ChatPrefs(); _scheduled.value = emptyList(); _reminders.value = emptyList()
        _hidden.value = emptySet(); _unreadFrom.value = emptyMap(); migrateMuted = emptySet()
        _uploads.value = emptyList(); _downloads.value = emptyMap()
        _meetings.value = emptyList(); _meetingsNote.value = ""
        _customEmoji.value = emptyMap(); _emojiImages.value = emptyMap()
        emojiScaled.clear(); emojiLoading.clear(); emojiFailed.clear(); sendingLater.clear()
        glue.localEvents.clear(); glue.eventCounters.clear()
        sms.clear()
    }

    // ── sync ─────────────────────────────────────────────────────────────────────────────────

    /** Sync with the relay: e2ee keys, channels, DMs, statuses, prefs, meetings, emoji, SMS and the
     *  open conversation; then hand over to the notification side. */
    suspend fun refresh() {
        if (ChatDemo.active || relayOrNull() == null) return
        loading = true
        try {
            try { refreshE2EE() } catch (e: Exception) {
                if (e is CancellationException) throw e
                e2ee.noteRelayError(e); log("chat: e2ee ${e.localizedDescription}")
            }
            loadChannels()
            loadDMs()
            loadStatuses()
            loadPrefs()
            loadMeetings()
            loadEmoji()
            sms.refresh()
            openConv?.let { ChatConvKey.of(it) }?.let { loadHistory(it) }
            scheduleMeetingReminders()
            try {
                ChatHooks.notify?.afterSync(this)
                ChatHooks.notify?.synced()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                log("chat: after sync ${e.localizedDescription}")
            }
        } finally {
            loading = false
        }
    }

    /** The channels I am in and those I could join: GET /v1/channels. A failure keeps the last
     *  lists. */
    suspend fun loadChannels() {
        if (ChatDemo.active) return
        val (client, session) = relayOrNull() ?: return
        try {
            val res = client.get("/v1/channels", mapOf("session" to session))
            channels = (res["channels"] as? List<*>).orEmpty().mapNotNull { ChatChannel.from(it) }.associateBy { it.id }
            browse = (res["browse"] as? List<*>).orEmpty().mapNotNull { ChatChannel.from(it) }
                .filter { it.id !in channels }
            // My encrypted channels' member logs, so that their keys are taken and what waited on them opens.
            for (ch in channels.values) e2ee.prepare(ch)
            reopenWaiting()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log("chat: channels ${e.localizedDescription}")
        }
    }

    /** The DM list with unread counts, read receipts and encryption verdicts: GET /v1/dm/list. The
     *  previews of DMs whose cached last message is older than the relay's are fetched after. */
    suspend fun loadDMs() {
        if (ChatDemo.active) return
        val (client, session) = relayOrNull() ?: return
        try {
            val res = client.get("/v1/dm/list", mapOf("session" to session))
            val stale = mutableListOf<String>()
            val unread = mutableMapOf<String, Int>()
            val read = readByThem.toMutableMap()
            for (d in res.dicts("dms").orEmpty()) {
                val peer = d.str("with") ?: continue
                val key = ChatConvKey.dm(peer)
                e2ee.noteDM(key, d)
                d.str("name")?.takeIf { it.isNotEmpty() }?.let { names = names + (peer to it) }
                ChatOrg.from(d["org"])?.let { orgs = orgs + (peer to it) }
                unread[peer] = (chatNumber(d["unread"]) ?: 0.0).toInt()
                chatNumber(d["read_by_them"])?.let { read[peer] = it }
                // Without a time for the last message, only a DM with no cached preview is fetched.
                val last = chatNumber(d["last"]) ?: 0.0
                val cached = dmLast[peer]
                if (cached == null || last > cached.ts) stale += peer
            }
            dmUnread = unread
            readByThem = read
            for (batch in stale.chunked(8)) {
                val got = loadDmPreviewBatch(batch, client, session)
                dmLast = dmLast + got.mapNotNull { (p, c) -> c?.let { p to it } }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log("chat: dms ${e.localizedDescription}")
        }
    }

    /** Everyone's status: GET /v1/status. */
    suspend fun loadStatuses() {
        if (ChatDemo.active) return
        val (client, session) = relayOrNull() ?: return
        try {
            val res = client.get("/v1/status", mapOf("session" to session))
            val all = (res["statuses"] as? Map<*, *>).orEmpty().mapNotNull { (k, v) ->
                val p = k as? String ?: return@mapNotNull null
                ChatStatus.from(v)?.let { p to it }
            }.toMap()
            statuses = all
            myStatus = all[me] ?: ChatStatus("", "")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log("chat: status ${e.localizedDescription}")
        }
    }

    /** A conversation's history: GET /v1/dm/history or /v1/channels/history. Thread replies go to
     *  their threads; messages not sent yet are kept. */
    suspend fun loadHistory(key: ChatConvKey) {
        if (ChatDemo.active) return
        val (client, session) = relayOrNull() ?: return
        try {
            val rows = history(client, session, key, null)
            val loaded = rows.map { decode(it, key, live = false) }
            learn(loaded)
            val unsent = messages(key).filter { m -> (m.pending || m.failed) && loaded.none { it.id == m.id } }
            val (replies, top) = loaded.partition { it.thread != null && !it.alsoChannel }
            setMessages(key, (top + unsent).sortedBy { it.ts })
            for ((root, list) in (replies + top.filter { it.thread != null }).groupBy { it.thread!! }) {
                val tk = threadKey(key, root)
                val rootMsg = message(key, root)
                val waiting = threadMessages(key, root).filter { m -> (m.pending || m.failed) && list.none { it.id == m.id } }
                threads = threads + (tk to (listOfNotNull(rootMsg) + (list + waiting).sortedBy { it.ts }))
            }
            if (key.scope == ChatConvKey.Scope.dm) top.lastOrNull()?.let { noteLast(key, it) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log("chat: history ${e.localizedDescription}")
        }
    }

    /** A thread's replies: the history route with `thread`. */
    suspend fun loadThread(key: ChatConvKey, root: String) {
        if (ChatDemo.active) return
        val (client, session) = relayOrNull() ?: return
        try {
            val loaded = history(client, session, key, root).map { decode(it, key, live = false) }
                .filter { it.id != root }
            learn(loaded)
            val rootMsg = message(key, root)
            val unsent = threadMessages(key, root).filter { m -> (m.pending || m.failed) && loaded.none { it.id == m.id } }
            threads = threads + (threadKey(key, root) to (listOfNotNull(rootMsg) + (loaded + unsent).sortedBy { it.ts }))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log("chat: thread ${e.localizedDescription}")
        }
    }

    private suspend fun history(client: RelayClient, session: String, key: ChatConvKey, thread: String?): List<Map<String, Any?>> {
        val q = mutableMapOf("session" to session, "limit" to "500")
        thread?.let { q["thread"] = it }
        val res = if (key.scope == ChatConvKey.Scope.dm) {
            q["with"] = key.target
            client.get("/v1/dm/history", q)
        } else {
            q["id"] = key.target
            client.get("/v1/channels/history", q)
        }
        return res.dicts("messages").orEmpty()
    }

    // ── messages ─────────────────────────────────────────────────────────────────────────────

    /** The conversation's top-level messages, oldest first. */
    fun messages(key: ChatConvKey): List<ChatMessage> =
        (if (key.scope == ChatConvKey.Scope.dm) dms[key.target] else channelMsgs[key.target]).orEmpty()

    /** A thread's messages, the root first. */
    fun threadMessages(key: ChatConvKey, root: String): List<ChatMessage> = threads[threadKey(key, root)].orEmpty()

    private fun threadKey(key: ChatConvKey, root: String) = "${key.id}|$root"

    /** A message of the conversation or one of its threads. */
    fun message(key: ChatConvKey, id: String): ChatMessage? =
        messages(key).firstOrNull { it.id == id }
            ?: threads.entries.firstOrNull { it.key.startsWith("${key.id}|") && it.value.any { m -> m.id == id } }
                ?.value?.firstOrNull { it.id == id }

    private fun setMessages(key: ChatConvKey, list: List<ChatMessage>) {
        if (key.scope == ChatConvKey.Scope.dm) dms = dms + (key.target to list)
        else channelMsgs = channelMsgs + (key.target to list)
        val pinned = list.filter { it.pinned != null && !it.isDeleted }
        if (pinned.isNotEmpty() || pins.containsKey(key.id)) pins = pins + (key.id to pinned)
    }

    /** Add a message, or replace the one with its id: thread replies go to their thread (and the
     *  root's reply count), the rest to the conversation. */
    fun insert(msg: ChatMessage, key: ChatConvKey) {
        learn(listOf(msg))
        val root = msg.thread
        if (root != null) {
            val tk = threadKey(key, root)
            val list = threads[tk] ?: listOfNotNull(message(key, root))
            val isNew = list.none { it.id == msg.id }
            threads = threads + (tk to upsert(list, msg))
            if (isNew && !msg.pending && !msg.failed) update(key, root) { r ->
                r.replies += 1
                r.lastReply = maxOf(r.lastReply ?: 0.0, msg.ts)
                if (msg.from !in r.repliers) r.repliers = r.repliers + msg.from
            }
            if (!msg.alsoChannel) return
        }
        setMessages(key, upsert(messages(key), msg))
        noteLast(key, msg)
    }

    private fun upsert(list: List<ChatMessage>, msg: ChatMessage): List<ChatMessage> {
        val i = list.indexOfFirst { it.id == msg.id }
        if (i >= 0) return list.toMutableList().also { it[i] = msg }
        return (list + msg).sortedBy { it.ts }
    }

    /** Keep the conversation's last-message cache and channel activity time current. */
    private fun noteLast(key: ChatConvKey, m: ChatMessage) {
        if (m.pending || m.failed) return
        if (key.scope == ChatConvKey.Scope.dm) {
            if (m.ts >= (dmLast[key.target]?.ts ?: -1.0)) dmLast = dmLast + (key.target to ChatLastCache(m.from, m.fromName, m.previewText, m.ts))
        } else {
            channels[key.target]?.takeIf { it.last < m.ts }?.let { channels = channels + (it.id to it.copy(last = m.ts)) }
        }
    }

    /** Names and organizations carried on messages. */
    private fun learn(list: List<ChatMessage>) {
        val n = list.filter { it.fromName.isNotEmpty() && it.from.isNotEmpty() && names[it.from] == null }
        if (n.isNotEmpty()) names = names + n.associate { it.from to it.fromName }
        val o = list.mapNotNull { m -> m.fromOrg?.let { m.from to it } }.filter { orgs[it.first] != it.second }
        if (o.isNotEmpty()) orgs = orgs + o
    }

    /** Change one message (a copy of it, so observers see the change) wherever it is shown. */
    fun update(key: ChatConvKey, id: String, change: (ChatMessage) -> Unit) {
        val list = messages(key)
        var changed: ChatMessage? = null
        if (list.any { it.id == id }) {
            setMessages(key, list.map { if (it.id == id) it.copy().also(change).also { c -> changed = c } else it })
        }
        val prefix = "${key.id}|"
        val touched = threads.filter { (k, v) -> k.startsWith(prefix) && v.any { it.id == id } }
        if (touched.isNotEmpty()) {
            threads = threads + touched.mapValues { (_, v) ->
                v.map { if (it.id == id) (changed ?: it.copy().also(change).also { c -> changed = c }) else it }
            }
        }
        if (key.scope == ChatConvKey.Scope.dm) changed?.takeIf { it.id == list.lastOrNull()?.id }?.let { noteLast(key, it) }
    }

    /** Drop a local message that was not sent. */
    fun removePending(key: ChatConvKey, id: String) {
        val list = messages(key)
        if (list.any { it.id == id }) setMessages(key, list.filter { it.id != id })
        val prefix = "${key.id}|"
        if (threads.any { (k, v) -> k.startsWith(prefix) && v.any { it.id == id } }) {
            threads = threads.mapValues { (k, v) -> if (k.startsWith(prefix)) v.filter { it.id != id } else v }
        }
    }

    /** Keep a reply that could not be sent (from a notification) as a failed message, so it can
     *  be retried from the conversation. */
    fun keepUnsentReply(text: String, key: ChatConvKey, thread: String?) {
        val m = ChatMessage.pending(UUID.randomUUID().toString().uppercase(), me, displayName(me), text, null, thread)
        m.pending = false; m.failed = true
        insert(m, key)
    }

    /** Send a failed message again. */
    suspend fun resendMessage(m: ChatMessage, key: ChatConvKey): Boolean {
        removePending(key, m.id)
        val replyTo = m.replyTo?.let { message(key, it.id) }
        return send(m.text, key, replyTo, m.thread, m.mentions, m.alsoChannel)
    }

    /** Retry sending a failed message. */
    suspend fun retry(m: ChatMessage, key: ChatConvKey): Boolean = resendMessage(m, key)

    /** Throw away a failed message. */
    fun discard(m: ChatMessage, key: ChatConvKey) = removePending(key, m.id)

    /** Replace a message's text: sealed as an edit event on an encrypted route, else POST
     *  /v1/chat/edit. A failure sets the note. */
    suspend fun edit(m: ChatMessage, key: ChatConvKey, text: String, mentions: List<String> = emptyList()): Boolean {
        val body = chatTrim(text)
        if (body.isEmpty() || body == m.text) return body.isNotEmpty()
        return try {
            if (mustEncrypt(key)) {
                val payload = CJSON.obj(
                    "t" to CJSON.str(body),
                    "m" to CJSON.array(ChatE2EE.byteSorted(mentions).map { CJSON.str(it) }),
                    "n" to CJSON.int(nextN(ChatKind.edit, m.id)))
                sendEvent(ChatKind.edit, payload, m, key)
            } else {
                if (!ChatDemo.active) post("/v1/chat/edit", key, mapOf("id" to m.id, "text" to body, "mentions" to mentions))
                update(key, m.id) { it.text = body; it.mentions = mentions; it.edited = chatNow() }
            }
            note = ""; true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            note = e.localizedDescription; false
        }
    }

    /** Delete a message: sealed as a delete event on an encrypted route, else POST /v1/chat/delete. */
    suspend fun delete(m: ChatMessage, key: ChatConvKey) {
        try {
            if (mustEncrypt(key)) {
                sendEvent(ChatKind.delete, CJSON.obj("n" to CJSON.int(1)), m, key)
            } else {
                if (!ChatDemo.active) post("/v1/chat/delete", key, mapOf("id" to m.id))
                update(key, m.id) { it.apply(mapOf("deleted" to chatNow())) }
                saved = saved.filter { it.message != m.id }
                if (reminders.any { it.message == m.id }) {
                    reminders = reminders.filter { it.message != m.id }
                    laterChanged()
                }
            }
            note = ""
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            note = e.localizedDescription
        }
    }

    /** Delete a message (the menu's confirm). */
    suspend fun deleteMessage(m: ChatMessage, key: ChatConvKey) = delete(m, key)

    /** Turn my reaction with [emoji] on or off. */
    suspend fun toggleReaction(m: ChatMessage, key: ChatConvKey, emoji: String) {
        val on = me !in m.reactions[emoji].orEmpty()
        try {
            if (mustEncrypt(key)) {
                val payload = CJSON.obj("emoji" to CJSON.str(emoji), "on" to CJSON.bool(on), "n" to CJSON.int(nextN(ChatKind.react, m.id)))
                sendEvent(ChatKind.react, payload, m, key)
            } else {
                if (!ChatDemo.active) post("/v1/chat/react", key, mapOf("id" to m.id, "emoji" to emoji, "on" to on))
                update(key, m.id) { it.reactions = react(it.reactions, emoji, me, on) }
            }
            note = ""
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            note = e.localizedDescription
        }
    }

    private fun react(reactions: Map<String, List<String>>, emoji: String, who: String, on: Boolean): Map<String, List<String>> {
        val list = reactions[emoji].orEmpty().filter { it != who } + (if (on) listOf(who) else emptyList())
        return if (list.isEmpty()) reactions - emoji else reactions + (emoji to list)
    }

    /** React with an emoji picked for this message (picking one already mine takes it back). */
    suspend fun react(m: ChatMessage, key: ChatConvKey, emoji: String) = toggleReaction(m, key, emoji)

    /** React from the menu's quick row; the emoji moves to the front of that row. */
    suspend fun sendReaction(m: ChatMessage, key: ChatConvKey, emoji: String) {
        val recent = (listOf(emoji) + recentReactions()).distinct().take(ChatEmojiPicker.usual.size)
        com.selbelor.meet.core.Defaults.standard["chat_recent_reactions"] = recent.joinToString("\n")
        toggleReaction(m, key, emoji)
    }

    private fun recentReactions(): List<String> =
        com.selbelor.meet.core.Defaults.standard.string("chat_recent_reactions")?.split("\n")?.filter { it.isNotEmpty() }.orEmpty()

    /** The menu's quick reactions: the ones I used last, then the usual ones. */
    fun getTopReactions(): List<String> = (recentReactions() + ChatEmojiPicker.usual).distinct().take(6)

    /** Pin ([on]) or unpin a message for everyone in the conversation. */
    suspend fun pin(m: ChatMessage, key: ChatConvKey, on: Boolean) {
        try {
            if (mustEncrypt(key)) {
                sendEvent(ChatKind.pin, CJSON.obj("on" to CJSON.bool(on), "n" to CJSON.int(nextN(ChatKind.pin, m.id))), m, key)
            } else {
                if (!ChatDemo.active) post("/v1/chat/pin", key, mapOf("id" to m.id, "on" to on))
                update(key, m.id) { it.apply(mapOf("pinned" to if (on) mapOf("by" to me, "ts" to chatNow()) else null)) }
            }
            note = ""
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            note = e.localizedDescription
        }
    }

    /** POST a plaintext message operation addressed to the conversation. */
    private suspend fun post(path: String, key: ChatConvKey, fields: Map<String, Any>): Map<String, Any> {
        val (client, session) = relay()
        val body = LinkedHashMap<String, Any>(key.fields)
        body["session"] = session
        body.putAll(fields)
        return client.post(path, body)
    }

    /** The context a poll card works against: plaintext relay calls addressed to the conversation,
     *  and the sealed path where the conversation is encrypted. */
    fun pollContext(key: ChatConvKey): ChatPollContext = ChatPollContext(
        target = if (key.scope == ChatConvKey.Scope.dm) ChatPollContext.Target.dm(key.target) else ChatPollContext.Target.channel(key.target),
        me = me,
        isAdmin = model?.isAdmin?.value ?: false,
        post = { path, body ->
            val (client, session) = relay()
            val b = LinkedHashMap<String, Any>(key.fields)
            b["session"] = session
            for ((k, v) in body) if (v != null) b[k] = v
            client.post(path, b)
        },
        get = { path, extra -> val (client, session) = relay(); client.get(path, key.fields + extra + ("session" to session)) },
        encrypted = if (isEncryptedConv(key)) { op, body -> pollSealed(key, op, body) } else null,
    )

    // ── saved, read state, links ─────────────────────────────────────────────────────────────

    fun isSaved(m: ChatMessage, key: ChatConvKey): Boolean = saved.any { it.conv == key.id && it.message == m.id }

    /** Save the message for later, or take it out of saved. */
    fun toggleSaved(m: ChatMessage, key: ChatConvKey) {
        saved = if (isSaved(m, key)) saved.filterNot { it.conv == key.id && it.message == m.id }
        else listOf(ChatSavedItem(key.id, m.id, m.fromName.ifEmpty { displayName(m.from) }, m.previewText, m.ts, chatNow())) + saved
    }

    /** A link to the message: `lucidmeet://chat?c=<conversation>&m=<message>`. */
    fun link(m: ChatMessage, key: ChatConvKey): String? =
        if (m.pending || m.failed) null
        else "lucidmeet://chat?c=${ChatMeetingLink.percentEncode(key.id)}&m=${ChatMeetingLink.percentEncode(m.id)}"

    /** The conversation and message a [link] names. */
    fun messageLinkTarget(url: String): Pair<ChatConvKey, String>? {
        val match = Regex("""^lucidmeet://chat\?c=([^&\s]+)&m=([^&\s]+)$""").find(url.trim()) ?: return null
        val conv = ChatMeetingLink.percentDecode(match.groupValues[1]) ?: return null
        val mid = ChatMeetingLink.percentDecode(match.groupValues[2]) ?: return null
        return ChatConvKey.of(conv)?.let { it to mid }
    }

    /** Mark the conversation read up to its last message, here and on the relay (POST /v1/chat/read,
     *  `receipt` telling whether to show it as "Seen"). */
    suspend fun markRead(key: ChatConvKey) {
        val last = messages(key).lastOrNull { !it.pending && !it.failed }
        clearUnread(key)
        if (ChatDemo.active) return
        if (relayOrNull() == null) return
        try {
            post("/v1/chat/read", key, mapOf("ts" to (last?.ts ?: chatNow()), "receipt" to readReceipts))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log("chat: read ${e.localizedDescription}")
        }
    }

    private fun clearUnread(key: ChatConvKey) {
        if (unreadFrom.containsKey(key.id)) unreadFrom = unreadFrom - key.id
        if (key.scope == ChatConvKey.Scope.dm) {
            if ((dmUnread[key.target] ?: 0) != 0) dmUnread = dmUnread + (key.target to 0)
        } else {
            channels[key.target]?.takeIf { it.unread != 0L || it.mentions != 0L }
                ?.let { channels = channels + (it.id to it.copy(unread = 0, mentions = 0)) }
        }
    }

    /** "Mark unread from here": this message and the ones after it count as unread again, on this
     *  phone. */
    fun markReadFrom(key: ChatConvKey, m: ChatMessage) {
        unreadFrom = unreadFrom + (key.id to m.ts)
    }

    /** My last message in a DM that the other person has seen, when read receipts are on. */
    fun seenMessageID(key: ChatConvKey): String? {
        if (key.scope != ChatConvKey.Scope.dm || !readReceipts) return null
        val at = readByThem[key.target] ?: return null
        return messages(key).lastOrNull { it.from == me && !it.pending && !it.failed && it.ts <= at }?.id
    }

    // ── activity ─────────────────────────────────────────────────────────────────────────────

    /** Add an entry to the activity feed. */
    fun addActivity(
        kind: ChatActivity.Kind, title: String, detail: String, conv: ChatConvKey? = null,
        message: String? = null, thread: String? = null, room: String? = null,
    ) {
        val a = ChatActivity(UUID.randomUUID().toString().uppercase(), kind, title, detail, chatNow(), conv?.id, message, thread, room, false)
        activity = (listOf(a) + activity).take(500)
    }

    override fun addActivity(kind: ChatActivity.Kind, title: String, detail: String, conv: ChatConvKey, room: String) =
        addActivity(kind, title, detail, conv, null, null, room)

    /** Mark one entry read, or all of them when [id] is null. */
    fun markActivityRead(id: String? = null) {
        if (activity.none { !it.read && (id == null || it.id == id) }) return
        activity = activity.map { if (id == null || it.id == id) it.copy(read = true) else it }
    }

    fun clearActivity() { activity = emptyList() }

    val unreadActivity: Int get() = activity.count { !it.read }

    // ── names, people, presence ──────────────────────────────────────────────────────────────

    override fun displayName(principal: String): String =
        names[principal]?.ifEmpty { null }
            ?: people.firstOrNull { it.principal == principal }?.name?.ifEmpty { null }
            ?: principal

    /** The first word of the display name. */
    fun firstName(principal: String): String = displayName(principal).substringBefore(' ')

    fun isGuest(principal: String): Boolean = ChatE2EE.isGuestPrincipal(principal)

    /** Outside my organization: an external (`ext:`) member, or one whose known organization is not mine. */
    fun isExternal(principal: String): Boolean {
        if (principal.startsWith("ext:")) return true
        val theirs = orgs[principal] ?: return false
        val mine = myOrg ?: orgs[me] ?: return false
        return theirs.id != mine.id
    }

    /** The presence dot for a person. */
    fun presence(principal: String): PresenceShown {
        val p = people.firstOrNull { it.principal == principal }
        return PresenceShown.of(p?.presence, p?.online ?: false, p?.mobile ?: false, statuses[principal], view = p?.view)
    }

    /** The conversation's members, me included. */
    fun members(key: ChatConvKey): List<String> =
        if (key.scope == ChatConvKey.Scope.dm) listOf(me, key.target).distinct()
        else (channels[key.target] ?: browse.firstOrNull { it.id == key.target })?.members.orEmpty()

    /** The title of a conversation: the person, the group's name or its members, the channel's name. */
    fun conversationTitle(key: ChatConvKey): String {
        if (key.scope == ChatConvKey.Scope.dm) return displayName(key.target)
        val ch = channels[key.target] ?: browse.firstOrNull { it.id == key.target } ?: return key.target
        if (ch.bridgedDM != null && ch.name.isEmpty()) return ch.bridgedDM!!.name.ifEmpty { ch.bridgedDM!!.platformName }
        if (!ch.isGroup || ch.name.isNotEmpty()) return ch.name.ifEmpty { ch.id }
        return ch.members.filter { it != me }.joinToString(", ") { displayName(it) }.ifEmpty { "Group" }
    }

    /** Whether message previews are off here: forced by policy or the relay, or by a member's organization. */
    fun previewsOff(key: ChatConvKey): Boolean =
        ChatHooks.notify?.previewsForced() == true || previewsOffByMember(key)

    /** Whether a member's organization turned message previews off for this conversation. */
    fun previewsOffByMember(key: ChatConvKey): Boolean =
        ChatHooks.notify?.membersOff(members(key)) == true

    // ── conversation list ────────────────────────────────────────────────────────────────────

    /** Every conversation for the list: DMs (not archived) and the channels and groups I am in. */
    val conversations: List<ChatConversation>
        get() {
            val out = mutableListOf<ChatConversation>()
            for (peer in (dms.keys + dmLast.keys + dmUnread.keys).distinct()) {
                val key = ChatConvKey.dm(peer)
                if (key.id in hidden) continue
                out += row(key)
            }
            for (ch in channels.values) {
                if (ch.archived != null) continue
                out += row(ChatConvKey.channel(ch.id))
            }
            return out
        }

    /** One list row for a conversation. */
    fun row(key: ChatConvKey): ChatConversation {
        val list = messages(key)
        val last = list.lastOrNull { !it.pending && !it.failed }
        val from = unreadFrom[key.id]
        val counted = from?.let { f -> list.count { it.ts >= f && it.from != me }.toLong() }
        if (key.scope == ChatConvKey.Scope.dm) {
            val lastTS = maxOf(last?.ts ?: 0.0, dmLast[key.target]?.ts ?: 0.0)
            return ChatConversation(key, ChatConversation.Kind.person, conversationTitle(key), members(key), false,
                lastTS, counted ?: (dmUnread[key.target] ?: 0).toLong(), 0, last)
        }
        val ch = channels[key.target] ?: browse.firstOrNull { it.id == key.target }
        val kind = if (ch?.isGroup == true) ChatConversation.Kind.group else ChatConversation.Kind.channel
        return ChatConversation(key, kind, conversationTitle(key), members(key), ch?.kind == "private",
            maxOf(ch?.last ?: 0.0, last?.ts ?: 0.0), counted ?: (ch?.unread ?: 0), ch?.mentions ?: 0, last)
    }

    /** The unread badge total over all conversations, after their notification levels, plus texts. */
    val totalUnread: Int get() = conversations.sumOf { badge(it) } + sms.unread

    /** The conversation with these people: a DM with one, else the group with exactly them (made
     *  when there is none). */
    suspend fun conversation(to: List<String>, name: String): ChatConvKey {
        val others = to.filter { it != me }.distinct()
        if (others.isEmpty()) throw MeetError.Message("Choose who to message.")
        if (others.size == 1) return ChatConvKey.dm(others[0])
        val want = (others + me).toSet()
        channels.values.firstOrNull { it.isGroup && it.archived == null && it.members.toSet() == want }
            ?.let { return ChatConvKey.channel(it.id) }
        return createChannel(chatTrim(name), "", true, others, group = true)
    }

    /** Open a conversation (and a thread in it) on the chat tab. */
    fun open(key: ChatConvKey, thread: String? = null) {
        tab = ChatTab.chat
        path = listOfNotNull(ChatRoute.Conversation(key), thread?.let { ChatRoute.Thread(key, it) })
    }

    /** Open the conversation a tapped notification names (`dm:…`, `channel:…` or `sms:…`). */
    fun openFromNotification(id: String) {
        SmsConv.number(id)?.let { number ->
            tab = ChatTab.chat
            path = listOf(ChatRoute.Sms(number))
            return
        }
        ChatConvKey.of(id)?.let { open(it) }
    }

    /** The conversations notifications may name: every DM, channel, conversation with a level and text thread. */
    fun notifyConversationKeys(): Set<String> =
        (dms.keys + dmLast.keys).map { ChatConvKey.dm(it).id }.toSet() +
            channels.keys.map { ChatConvKey.channel(it).id } + prefs.notify.keys + sms.threads.map { SmsConv.of(it.number) }

    /** The e2ee conversation ids of every conversation I am in: my DMs, channels and groups. */
    fun memberCids(): Set<String> =
        ((dms.keys + dmLast.keys).map { ChatConvKey.dm(it) } + channels.keys.map { ChatConvKey.channel(it) })
            .mapNotNull { e2ee.cid(it) }.toSet()

    /** The loaded messages by their notification tag under [personKey]; a message is gone when
     *  deleted or past its conversation's retention at [now]. */
    fun notifyIndex(personKey: ByteArray, now: Instant = Instant.now()): Map<String, NotifyMessageRef> {
        val out = HashMap<String, NotifyMessageRef>()
        fun add(key: ChatConvKey, list: List<ChatMessage>) {
            val floor = NotifyCacheWriter.floor(key.scope == ChatConvKey.Scope.dm, channels[key.target]?.kind ?: "", now)
            for (m in list) {
                if (m.pending || m.failed) continue
                val gone = m.isDeleted || (m.ts * 1000).toLong() < floor
                out[PushSeal.tag(personKey, "msg", m.id)] = NotifyMessageRef(key.id, m.id, m.ts, m.thread, gone)
            }
        }
        for ((peer, list) in dms) add(ChatConvKey.dm(peer), list)
        for ((id, list) in channelMsgs) add(ChatConvKey.channel(id), list)
        for ((tk, list) in threads) ChatConvKey.of(tk.substringBefore('|'))?.let { add(it, list) }
        return out
    }

    // ── channels ─────────────────────────────────────────────────────────────────────────────

    /** Create a channel, or a group when [group]: POST /v1/channels/create. Where e2ee is ready the
     *  channel is encrypted and carries its signed first log entry. */
    suspend fun createChannel(name: String, topic: String, isPrivate: Boolean, members: List<String>, group: Boolean = false): ChatConvKey {
        val (client, session) = relay()
        val kind = if (group) "group" else if (isPrivate) "private" else "public"
        val id = if (group) "g-" + ChatE2EE.hex(ChatE2EE.randomBytes(10)) else "c-" + ChatE2EE.hex(ChatE2EE.randomBytes(8))
        val others = members.filter { it != me }.distinct()
        val body = linkedMapOf<String, Any>("session" to session, "id" to id, "kind" to kind, "name" to name, "topic" to topic, "members" to others)
        if (!ChatDemo.active && e2ee.ready) {
            body["e2ee"] = true
            body["log"] = e2ee.createEntry(id, kind, others, false)
        } else if (ChatE2EEPolicy.required) {
            throw MeetError.Message("Your organization does not allow sending in conversations that are not end-to-end encrypted")
        }
        val ch = ChatChannel.from(client.post("/v1/channels/create", body))
            ?: throw MeetError.Message("The relay did not create the channel.")
        channels = channels + (ch.id to ch)
        return ChatConvKey.channel(ch.id)
    }

    /** Rename a channel or change its topic: POST /v1/channels/update. */
    suspend fun updateChannel(id: String, name: String?, topic: String?) {
        val (client, session) = relay()
        val body = linkedMapOf<String, Any>("session" to session, "id" to id)
        name?.let { body["name"] = chatTrim(it) }
        topic?.let { body["topic"] = it }
        ChatChannel.from(client.post("/v1/channels/update", body))?.let { channels = channels + (it.id to it) }
    }

    /** Join a channel: POST /v1/channels/join (an encrypted channel's log gets my join first). */
    suspend fun joinChannel(id: String) {
        val (client, session) = relay()
        logChange(id, "join", listOf(me))
        val ch = ChatChannel.from(client.post("/v1/channels/join", mapOf("session" to session, "id" to id)))
        if (ch != null) channels = channels + (ch.id to ch)
        browse = browse.filter { it.id != id }
    }

    /** Add people: to a DM this makes the group with them (a new conversation); to a channel or
     *  group, POST /v1/channels/members. Returns the conversation they are in. */
    suspend fun addPeople(picked: List<String>, key: ChatConvKey): ChatConvKey {
        val add = picked.filter { it != me && it !in members(key) }.distinct()
        if (add.isEmpty()) return key
        if (key.scope == ChatConvKey.Scope.dm) return conversation(listOf(key.target) + add, "")
        val (client, session) = relay()
        logChange(key.target, "add", add)
        val ch = ChatChannel.from(client.post("/v1/channels/members", mapOf("session" to session, "id" to key.target, "add" to add)))
        if (ch != null) channels = channels + (ch.id to ch)
        return key
    }

    /** Leave a channel or group (POST /v1/channels/leave); a DM is archived instead. */
    suspend fun leave(key: ChatConvKey) {
        if (key.scope == ChatConvKey.Scope.dm) return archive(key)
        val (client, session) = relay()
        logChange(key.target, "leave", listOf(me))
        client.post("/v1/channels/leave", mapOf("session" to session, "id" to key.target))
        channels = channels - key.target
        channelMsgs = channelMsgs - key.target
        closeIfOpen(key)
    }

    /** Make [who] a co-owner of a channel or group ([op] "admin"), no longer one ("unadmin"), or remove them from it
     *  ("remove"): the signed log entry (an encrypted channel's co-owners are its log's), then POST /v1/channels/members. */
    suspend fun changeMember(key: ChatConvKey, op: String, who: String) {
        val (client, session) = relay()
        logChange(key.target, op, listOf(who))
        val ch = ChatChannel.from(client.post("/v1/channels/members", mapOf("session" to session, "id" to key.target, op to listOf(who))))
        if (ch != null) channels = channels + (ch.id to ch)
    }

    /** Archive: a DM is hidden here until a new message comes; a channel is archived for everyone
     *  (POST /v1/channels/archive). */
    suspend fun archive(key: ChatConvKey) {
        if (key.scope == ChatConvKey.Scope.dm) {
            hidden = hidden + key.id
        } else {
            val (client, session) = relay()
            val ch = ChatChannel.from(client.post("/v1/channels/archive", mapOf("session" to session, "id" to key.target)))
            channels = channels + (key.target to (ch ?: channels[key.target]?.copy(archived = chatNow()) ?: return))
        }
        closeIfOpen(key)
    }

    private fun closeIfOpen(key: ChatConvKey) {
        if (path.any { it == ChatRoute.Conversation(key) }) path = emptyList()
    }

    /** Post the signed membership-log entry for a change to an encrypted channel (POST /v1/chat/log). */
    private suspend fun logChange(channelID: String, op: String, who: List<String>) {
        val entry = membershipEntry(channelID, op, who) ?: return
        val (client, session) = relay()
        client.post("/v1/chat/log", mapOf("session" to session, "cid" to ChatE2EE.channelCid(channelID), "entry" to entry))
    }

    // ── calls ────────────────────────────────────────────────────────────────────────────────

    /** The call room of a conversation. */
    fun callRoom(key: ChatConvKey): String =
        if (key.scope == ChatConvKey.Scope.dm) ChatCallRoom.dm(me, key.target) else ChatCallRoom.channel(key.target)

    /** The conversation whose call room this is, if any. */
    fun conversationForCallRoom(room: String): ChatConvKey? {
        val r = room.lowercase()
        channels.keys.firstOrNull { ChatCallRoom.channel(it) == r }?.let { return ChatConvKey.channel(it) }
        val peers = (dms.keys + dmLast.keys + people.map { it.principal }).distinct()
        return peers.firstOrNull { ChatCallRoom.dm(me, it) == r }?.let { ChatConvKey.dm(it) }
    }

    /** Join a call room, with the camera on for [video]. */
    suspend fun joinRoom(room: String, video: Boolean) {
        val engine = ChatHooks.callEngine ?: throw MeetError.Message("Calls are not available right now.")
        engine.join(room, emptyMap())
        if (video) engine.startCamera()
    }

    /** Call a conversation: invite its other members into its room and join it. */
    suspend fun startCall(key: ChatConvKey, video: Boolean) {
        val room = callRoom(key)
        val others = members(key).filter { it != me }
        if (others.isNotEmpty()) model?.invite(others, room, emptyMap())
        joinRoom(room, video)
    }

    /** Call these people from the new-chat screen: open their conversation and call it. */
    suspend fun call(to: List<String>, video: Boolean) {
        val key = conversation(to, "")
        path = listOf(ChatRoute.Conversation(key))
        startCall(key, video)
    }

    /** Start a meeting now in a fresh room. */
    suspend fun meetNow(video: Boolean) {
        val alphabet = "abcdefghijklmnopqrstuvwxyz234567"
        val room = "m-" + ChatE2EE.randomBytes(10).joinToString("") { alphabet[(it.toInt() and 0xFF) % 32].toString() }
        joinRoom(room, video)
    }

    // ── search ───────────────────────────────────────────────────────────────────────────────

    /** Search messages: decrypted ones on this phone, then the relay's hits (GET /v1/chat/search). */
    suspend fun search(q: String): List<ChatSearchHit> {
        val text = q.trim()
        if (text.isEmpty()) return emptyList()
        val local = if (!ChatDemo.active && e2ee.ready) localHits(text) else emptyList()
        val (client, session) = relayOrNull() ?: return local
        val remote = client.get("/v1/chat/search", mapOf("session" to session, "q" to text))
            .dicts("hits").orEmpty().mapNotNull { ChatSearchHit.from(it) }
        return local + remote.filter { r -> local.none { it.id == r.id } }
    }

    // ── live events ──────────────────────────────────────────────────────────────────────────

    /**
     * One live event from the relay, handed on by the model: `message` (a new or changed record),
     * `update` (a plaintext patch), `event` (a sealed edit, delete, reaction, pin or vote), `reaction`,
     * `read`, `typing`, `channel`, `channel_removed`, `status`, `meeting`, `sms`, `chat_keys` and the docs events.
     * Conversation events name their conversation with `scope` and `with` or `channel`.
     */
    fun handleEvent(e: Map<String, Any?>) {
        val type = e.str("type") ?: return
        when {
            type == "message" -> {
                val d = e["message"] as? Map<String, Any?> ?: return
                receive(d, eventKey(e, d) ?: return)
            }
            type == "update" -> {
                val key = eventKey(e, e) ?: return
                val id = e.str("id") ?: return
                update(key, id) { it.apply(e) }
            }
            type == "event" -> applyRemoteEvent(e, eventKey(e, e) ?: return)
            // New key wraps for this device: fetched, and what waited on them opened.
            type == "chat_keys" -> scope.launch { e2ee.fetchWraps(); reopenWaiting() }
            type == "reaction" -> {
                val key = eventKey(e, e) ?: return
                val id = e.str("id") ?: return
                val emoji = e.str("emoji") ?: return
                val from = e.str("from") ?: return
                val on = e["on"] as? Boolean ?: true
                update(key, id) { it.reactions = react(it.reactions, emoji, from, on) }
                val m = message(key, id)
                if (on && from != me && m != null && m.from == me) addActivity(ChatActivity.Kind.reaction,
                    "${displayName(from)} reacted $emoji to your message", m.previewText, key, id, m.thread)
            }
            type == "read" -> {
                val conv = e.str("conv") ?: return
                if (SmsConv.number(conv) != null) return sms.handle(e)
                val key = ChatConvKey.of(conv) ?: return
                val ts = chatNumber(e["ts"]) ?: return
                val by = e.str("by") ?: me
                if (by == me) clearUnread(key)
                else if (key.scope == ChatConvKey.Scope.dm && by == key.target) readByThem = readByThem + (by to maxOf(ts, readByThem[by] ?: 0.0))
            }
            type == "typing" -> {
                val key = ChatConvKey.of(e.str("conv") ?: return) ?: return
                val from = e.str("from") ?: return
                if (from == me) return
                val now = Instant.now()
                val marks = typing[key.id].orEmpty().filterValues { it.until.isAfter(now) } +
                    (from to ChatTyping(e.str("name") ?: displayName(from), now.plusSeconds(typingSeconds)))
                typing = typing + (key.id to marks)
            }
            type == "channel" -> ChatChannel.from(e["channel"])?.let { ch ->
                if (me in ch.members || ch.members.isEmpty()) {
                    channels = channels + (ch.id to ch); browse = browse.filter { it.id != ch.id }
                    scope.launch { e2ee.prepare(ch); reopenWaiting() }
                }
                else { channels = channels - ch.id; closeIfOpen(ChatConvKey.channel(ch.id)) }
            }
            type == "channel_removed" -> e.str("id")?.let { id ->
                channels = channels - id; channelMsgs = channelMsgs - id; closeIfOpen(ChatConvKey.channel(id))
            }
            type == "status" -> {
                val p = e.str("principal") ?: return
                val s = ChatStatus.from(e["status"])
                statuses = if (s == null) statuses - p else statuses + (p to s)
                if (p == me) myStatus = s ?: ChatStatus("", "")
            }
            type == "meeting" -> meetingEvent(e)
            type == "sms" -> sms.handle(e)
            type.startsWith("doc_") -> ChatHooks.docsEvent?.invoke(e)
        }
    }

    /** The conversation an event names: `scope` with `with`/`channel`, else the record's own fields. */
    private fun eventKey(e: Map<String, Any?>, d: Map<String, Any?>): ChatConvKey? {
        val channel = e.str("channel") ?: d.str("channel")?.takeIf { it.isNotEmpty() }
        if (e.str("scope") == "channel" || (e.str("scope") == null && channel != null)) return channel?.let { ChatConvKey.channel(it) }
        val with = e.str("with") ?: d.str("from")?.takeIf { it != me } ?: d.str("to") ?: return null
        return ChatConvKey.dm(with)
    }

    /** A message that arrived live: stored, counted as unread unless its conversation is open, and
     *  noted in the activity feed when it mentions or answers me. */
    private fun receive(d: Map<String, Any?>, key: ChatConvKey) {
        val m = decode(d, key, live = true)
        val known = message(key, m.id) != null
        insert(m, key)
        if (known || m.from == me) return
        if (key.id in hidden) hidden = hidden - key.id
        val looking = openConv == key.id && appState() == ScenePhase.active
        val mention = me in m.mentions
        val parent = m.replyTo?.id?.let { message(key, it) } ?: m.thread?.let { message(key, it) }
        val replyToMe = parent?.from == me
        if (looking) {
            play(ChatSound.received)
            scope.launch { markRead(key) }
        } else if (m.thread == null || m.alsoChannel) {
            if (key.scope == ChatConvKey.Scope.dm) dmUnread = dmUnread + (key.target to (dmUnread[key.target] ?: 0) + 1)
            else channels[key.target]?.let { channels = channels + (it.id to it.copy(unread = it.unread + 1, mentions = it.mentions + if (mention) 1 else 0)) }
        }
        val who = m.fromName.ifEmpty { displayName(m.from) }
        val where = if (key.scope == ChatConvKey.Scope.dm) "" else " in " + activityPlace(key)
        when {
            mention -> addActivity(ChatActivity.Kind.mention, "$who mentioned you$where", m.previewText, key, m.id, m.thread)
            replyToMe && m.thread != null -> addActivity(ChatActivity.Kind.reply, "$who replied in a thread$where", m.previewText, key, m.id, m.thread)
            replyToMe -> addActivity(ChatActivity.Kind.reply, "$who replied to you$where", m.previewText, key, m.id, m.thread)
        }
        if (!looking && notifyMessages && appState() == ScenePhase.active &&
            ChatNotifyRules.alerts(level(key), mention, replyToMe)) notifyMessage(m, key, who, mention, replyToMe)
    }

    private fun activityPlace(key: ChatConvKey): String {
        val ch = channels[key.target]
        return if (ch == null || ch.isGroup) conversationTitle(key) else "#" + conversationTitle(key)
    }

    /** Alert a message while Lucid is open on another conversation. */
    private fun notifyMessage(m: ChatMessage, key: ChatConvKey, who: String, mention: Boolean, reply: Boolean) {
        val kind = if (key.scope == ChatConvKey.Scope.dm) "dm" else if (channels[key.target]?.isGroup == true) "group" else "channel"
        val body = if (previewsOff(key) || !NotifyPrefs.previews) com.selbelor.meet.notify.NotifyMessageBody.PreviewsOff
        else com.selbelor.meet.notify.NotifyMessageBody.Text(NotifyPreview.clean(ChatNotifyPreview.text(m) { displayName(it) }))
        val words = NotifyWords.message(NotifyPreview.name(who, m.from), NotifyPreview.clean(conversationTitle(key)), kind, mention, reply, body)
        NotifyCenter.add("msg-${m.id}", NotifyContent(
            title = words.title, subtitle = words.subtitle, body = words.body, category = "msg",
            threadID = key.id, userInfo = mapOf("chat" to key.id, "message" to m.id), sound = NotifyCategory.messageSound(),
        ))
    }

    /** Alert a meeting invitation from [by]. */
    fun notifyMeetingInvite(meeting: ChatMeeting, by: String) {
        if (ChatDemo.active) return
        val words = NotifyWords.meeting("invite", NotifyPreview.name(displayName(by), by), NotifyPreview.clean(meeting.title), meeting.startDate)
        NotifyCenter.add("mtg-invite-${meeting.id}", NotifyContent(
            title = words.title, subtitle = words.subtitle, body = words.body, category = "mtg",
            userInfo = mapOf("mtg" to meeting.id), sound = NotifyCategory.messageSound(),
        ))
    }

    /** Alert a text message from [number]. */
    fun notifySms(number: String, m: SmsMessage) {
        val body = if (NotifyPrefs.previews) m.text else NotifyWords.fallback("msg")
        NotifyCenter.add("sms-${m.id}", NotifyContent(
            title = SmsNumber.format(number), body = body, category = "msg", threadID = SmsConv.of(number),
            userInfo = mapOf("chat" to SmsConv.of(number)), sound = NotifyCategory.messageSound(),
        ))
    }
}

/**
 * Send a message to a conversation: sealed where the route is encrypted, else plaintext (POST
 * /v1/dm or /v1/channels/post). A slash command goes to its app instead. The message shows at once
 * as "Sending..."; a failure leaves it as "Not sent" and sets the note. Returns whether it was sent.
 * [notify] is false for sends the user did not just make (scheduled ones): no sent cue and no read
 * mark for the conversation; [sound] alone turns off the cue.
 */
suspend fun ChatStore.send(
    text: String, key: ChatConvKey, replyTo: ChatMessage? = null, thread: String? = null,
    mentions: List<String> = emptyList(), alsoChannel: Boolean = false, notify: Boolean = true, sound: Boolean = true,
): Boolean {
    val body = chatTrim(text)
    if (body.isEmpty()) return false
    sendSlashCommand(body, key)?.let { return it }
    val ref = replyTo?.let { ChatReplyRef(it.id, it.fromName.ifEmpty { displayName(it.from) }, it.previewText.take140()) }
    val pending = ChatMessage.pending(UUID.randomUUID().toString().uppercase(), me, displayName(me), body, ref, thread)
    pending.mentions = mentions
    pending.alsoChannel = alsoChannel && thread != null
    if (ChatDemo.active) {
        pending.pending = false
        insert(pending, key)
        return true
    }
    insert(pending, key)
    return try {
        val sent = if (mustEncrypt(key)) {
            val created = sendSealed(ChatStore.postPayload(body, mentions, null), key, replyTo?.id, thread, alsoChannel)
            decode(created, key, live = true).also { m ->
                if (mentions.isNotEmpty()) forwardToLinkedApps(body, mentions, key, m.id, thread)
            }
        } else {
            val (client, session) = relay()
            val b = linkedMapOf<String, Any>("session" to session, "text" to body)
            if (mentions.isNotEmpty()) b["mentions"] = mentions
            replyTo?.let { b["reply_to"] = it.id }
            thread?.let { b["thread"] = it }
            if (alsoChannel && thread != null) b["also_channel"] = true
            val created = if (key.scope == ChatConvKey.Scope.dm) {
                b["to"] = key.target
                client.post("/v1/dm", b)
            } else {
                b["id"] = key.target
                client.post("/v1/channels/post", b)
            }
            ChatMessage(created)
        }
        removePending(key, pending.id)
        insert(sent, key)
        if (notify && sound) play(ChatStore.ChatSound.sent)
        note = ""
        true
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        update(key, pending.id) { it.pending = false; it.failed = true }
        note = e.localizedDescription
        false
    }
}

/** Set my status (POST /v1/status); [until] is epoch milliseconds, null for no end. */
suspend fun ChatStore.setStatus(state: String, text: String, until: Double? = null) {
    val status = ChatStatus(state, text, until)
    if (!ChatDemo.active) {
        val (client, session) = relay()
        val body = linkedMapOf<String, Any>("session" to session, "state" to state, "text" to text)
        until?.let { body["until"] = it }
        client.post("/v1/status", body)
    }
    myStatus = status
    statuses = statuses + (me to status)
}
