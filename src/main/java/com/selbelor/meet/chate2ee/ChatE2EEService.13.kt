package com.selbelor.meet.chate2ee

import com.selbelor.meet.chat.ChatHooks
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetError

class ChatE2EEService {

  class Opened(val mark: ChatE2EEMark, val env: ChatEnvelope?, val payload: CJSON?, val missingBefore: Int)
  class Sealed(val mid: String, val enc: Map<String, Any>)

  var conversationForRoom: ((String) -> ChatConvKey?)? = null
  var membersOf: ((ChatConvKey) -> Set<String>?)? = null
  var onRoomKeys: (() -> Unit)? = null
  var relayAIHistory: Boolean = false
    private set

  private var state = ChatE2EEState()

  private var myPrincipal: String = ""
  private var myDevice: String = ""
  private var catchUpBy: String = ""

  var currentRoom: String = ""
    private set
  var currentStay: String = ""
    private set
  var roomWaiting: Map<String, Map<String, Any>> = emptyMap()
    private set
  var aiWaiting: Map<String, Map<String, Any>> = emptyMap()
    private set
  var helloPolicyHashes: Set<String> = emptySet()
    private set

  /** Who reacted to `target` with which emoji, read from the verified react events in `events`. */
  fun roomReactions(events: List<Map<String, Any>>, target: String): Map<String, List<String>> {
    val fold = ArrayList<ChatFoldEvent>()
    for (row in events) {
      val mid = row["id"] as? String ?: continue
      // Falls back to "from" when a row has no "principal"; rows with neither are skipped.
      val from = (row["principal"] as? String) ?: (row["from"] as? String) ?: continue
      val opened = openRoom(row, from, mid, false, "")
      val env = opened.env ?: continue
      val payload = opened.payload ?: continue
      if (opened.mark != ChatE2EEMark.verified) continue
      if (env.r != target) continue
      if (env.k != ChatKind.react) continue
      fold.add(ChatFoldEvent(
        from, target, ChatKind.react, payload.get("n")?.counter ?: continue,
        env.s, env.d, mid, payload))
    }
    // Only verified react events aimed at `target` that carry a counter reach the fold.
    val states = ChatFoldEvent.fold(fold)
    val out = LinkedHashMap<String, List<String>>()
    for (event in states.values) {
      // Reactions whose folded payload is not switched on are left out.
      if (event.payload.get("on")?.boolean != true) continue
      val emoji = event.payload.get("emoji")?.text ?: continue
      out[emoji] = (out[emoji] ?: emptyList()) + event.principal
    }
    return out
  }

  /** Whether catch-up is switched on for the current room and stay. */
  private val catchUpOn: Boolean
    get() = (state.catchUp["${currentRoom}|${currentStay}"]
      ?: 0L) > 0L

  /** Wraps each of our own keys for `cid` to `joiner`. */
  suspend fun shareStay(cid: String, joiner: ChatBundle) {
    // The trailing separator keeps a device id from matching a longer one that starts with it,
    // such as "a1" against "a12".
    val prefix = "${cid}|${myPrincipal}|${myDevice}|"
    val ours = LinkedHashMap<String, ChatKeyRecord>()
    for ((k, v) in state.keys) {
      if (k.startsWith(prefix)) ours[k] = v
    }
    for ((k, record) in ours) {
      // The last part of the key id is the epoch number
      val epochText = k.split("|").lastOrNull() ?: continue
      // Keys whose last segment is not a number are skipped and not shared.
      val epoch = epochText.toLongOrNull() ?: continue
      try {
        sendWraps(cid, epoch, record.key, listOf(joiner.ref),
          state.mine[cid]?.setHash ?: ChatE2EE.zeroHash, ChatE2EE.Head.none)
      } catch (e: Throwable) {
        // A failed send for one epoch does not stop the others
        continue
      }
    }
  }

  /** Drops `ask` from the pending asks and, if `yes`, shares the stay's keys with its joiner. */
  suspend fun answerCatchUp(ask: CatchUpAsk, yes: Boolean) {
    // The ask is removed even when `yes` is false or sharing fails.
    catchUpAsks = catchUpAsks.filterNot { it.id == ask.id }
    if (yes) shareStay(ChatE2EE.roomCid(ask.room, ask.stay), ask.joiner)
  }

  /** The conversation id of the current room and stay, or null when either is empty. */
  val roomCid: String?
    get() {
      val room = currentRoom
      val stay = currentStay
      if (room.isEmpty() || stay.isEmpty()) return null
      return ChatE2EE.roomCid(room, stay)
    }

  /** Switches to `room`/`stay`; another room drops what was waiting and the pending catch-up asks. */
  fun enterRoom(room: String, stay: String) {
    // Entering the same room and stay again keeps what was waiting and the pending asks.
    if (room != currentRoom || stay != currentStay) {
      roomWaiting = emptyMap()
      catchUpAsks = emptyList()
    }
    currentRoom = room
    currentStay = stay
  }

  /** Members of the conversation behind a dm-/cv- room; null for other rooms, empty when unknown. */
  private fun roomConversationMembers(): Set<String>? {
    val room = currentRoom
    if (!room.startsWith("dm-") && !room.startsWith("cv-")) return null
    // An unknown conversation gives an empty set rather than null, so the room still counts as a
    // conversation room.
    val conv = conversationForRoom?.invoke(room) ?: return emptySet()
    return membersOf?.invoke(conv) ?: return emptySet()
  }

  /** Whether messages in the current room are end-to-end encrypted. */
  val roomEncrypted: Boolean
    get() {
      if (!ready || roomCid == null) return false
      return ChatHooks.callE2EE?.everyoneInChat != false // no call: vacuously true
    }

  /**
   * Seals a room message of `kind` for the current room, after loading the bundles
   * of everyone in the call.
   */
  @Throws(MeetError.Message::class)
  suspend fun sealRoom(kind: ChatKind, payload: CJSON, ref: String = "", replyTo: String = ""): Sealed {
    val cid = if (ready) roomCid else null
    if (cid == null) throw MeetError.Message("This message could not be verified")
    // The set puts our own principal first and drops it if the call lists it again.
    val people = linkedSetOf(myPrincipal)
    for (m in ChatHooks.callE2EE?.chatMembers() ?: emptyList()) people.add(m.principal)
    loadBundles(people.toList())

    val now = roomDevices()
    val membership = roomConversationMembers()
    val have = state.mine[cid]
    // Devices our current epoch does not cover get one catch-up ask each
    if (catchUpOn && membership == null && have != null) {
      for (ref in now.filterNot(have.devices::contains)) {
        // At most one pending ask per device.
        if (catchUpAsks.any { it.joiner.device == ref.device }) continue
        val key = bundle(ref.principal, ref.device) ?: continue
        catchUpAsks = catchUpAsks + CatchUpAsk("${cid}|${ref.device}", currentRoom, currentStay, catchUpBy, key)
      }
    }
    // Conversation rooms queue no asks; catch-up is passed to `epoch` as a flag instead.
    val fullFromNow = catchUpOn && membership != null
    val epoch = epoch(cid, now, ChatE2EE.Head.none, 0L, fullFromNow)
    return finishSeal(cid, epoch, kind, payload, ref, null, "", replyTo, false, ChatE2EE.Head.none)
  }

  /** Adds `alarm` under `room` unless it is already there, then saves and rebuilds the banners. */
  private fun raise(room: String, alarm: String) {
    val list = state.alarms[room] ?: emptyList()
    // Saves and rebuilds only when the alarm is new, so a room never lists an alarm twice.
    if (list.contains(alarm)) return
    state.alarms = state.alarms + (room to (list + alarm))
    save()
    rebuildBanners()
  }

  private fun clear(room: String, alarm: String) {
    val list = state.alarms[room] ?: return
    val i = list.indexOf(alarm)
    if (i < 0) return
    val rest = list.toMutableList()
    rest.removeAt(i)
    // A room with no alarms left is removed from the map.
    state.alarms = if (rest.isEmpty()) state.alarms - room else state.alarms + (room to rest)
    save()
    rebuildBanners()
  }

  private fun rebuildBanners() {
    banners = state.alarms
  }

}
