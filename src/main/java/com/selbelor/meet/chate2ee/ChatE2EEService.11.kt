package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.crypto.CertChain
import java.security.interfaces.ECPublicKey
import java.text.Normalizer
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow

class ChatE2EEService {
  private var relayForbidsShare = false
  private val _historyShare = MutableStateFlow(false)
  private var state = ChatE2EEState()

  private var myPrincipal: String
  private var myDevice: String
  private var mySerial: String

  /** Device → display label. */
  private val labels = HashMap<String, String>()

  /** Per-conversation log state, keyed by cid. */
  private val logs = HashMap<String, ChatLogState>()

  /** Deferred wraps per conversation, each with the time it was deferred. */
  private val membersDeferred = HashMap<String, MutableList<Pair<ChatWrap, Instant>>>()

  /** Drops a conversation's items sent before [before], then the keys no remaining item,
   *  nor this device's current epoch, still needs unless they are kept past the cutoff. */
  fun eraseExpired(cid: String, before: Instant) {
    // Cutoff in seconds as a Double, so 90 500 ms gives 90.5. Item times are compared in ms (90
    // 500.0) and key `kept` times in seconds.
    val cutoff = before.toEpochMilli() / 1000.0
    val cutoffMs = 1000.0 * cutoff
    // Strictly older only: an item sent exactly at the cutoff stays.
    state.items = state.items.filterNot { (_, item) -> item.cid == cid && item.s < cutoffMs }
    val live =
      state.items.values.filter { it.cid == cid }
        .map { keyID(cid, it.from, it.device, it.e) }.toSet()
    // Null when this device has no epoch here, so no key is spared as its own.
    val own = state.mine[cid]?.let { keyID(cid, myPrincipal, myDevice, it.epoch) }
    state.keys =
      state.keys.filterNot { (id, rec) ->
        id.startsWith("$cid|") && id !in live && id != own && !(rec.kept > cutoff)
      }
    // Recovery keys follow whichever keys survived; a null map stays null.
    state.recoveryKeys = state.recoveryKeys?.filterKeys { state.keys[it] != null }
    save()
  }

  /** Drops all local material under a conversation's cid: items, keys, recovery
   *  keys, own epoch, counters, log state and deferred wraps. */
  fun forget(key: ChatConvKey) {
    val cid = cid(key) ?: return
    state.items = state.items.filterValues { it.cid != cid }
    state.keys = state.keys.filterKeys { !it.startsWith("$cid|") }
    state.recoveryKeys = state.recoveryKeys?.filterKeys { !it.startsWith("$cid|") }
    state.mine = state.mine - cid
    state.counters = state.counters.filterKeys { !it.startsWith("$cid|") }
    logs.remove(cid)
    membersDeferred.remove(cid)
    save()
  }

  /** Erases expired items per conversation. AI conversations follow the policy's
   *  `retention.ai` when it is set; the others follow their kind's retention days,
   *  else [retentionDays]. Then prunes the stored DCKs. */
  fun sweep(retentionDays: Double = 400.0) {
    val cap = OrgPolicyBook.shared.own
    val now = System.currentTimeMillis()
    for (cid in state.items.values.map { it.cid }.toSet()) {
      if (ChatE2EE.isAiCid(cid)) {
        cap?.retention?.get("ai")?.let { d ->
          eraseExpired(cid, Instant.ofEpochMilli(now - (d * 86_400_000.0).toLong()))
        }
      } else {
        // Without log state the kind is resolved from "".
        val kind = ChatRetention.kind(cid.startsWith("dm:"), logs[cid]?.kind ?: "")
        val days = ChatRetention.days(kind, cap, retentionDays) ?: retentionDays
        eraseExpired(cid, Instant.ofEpochMilli(now - (days * 86_400_000).toLong()))
      }
    }
    // DCKs are kept for the longest retention among dm, group and channel.
    val dckDays =
      listOf("dm", "group", "channel")
        .mapNotNull { ChatRetention.days(it, cap, retentionDays) }.maxOrNull()
        ?: retentionDays
    // Prune takes seconds: 400 days gives 34 560 000.
    ChatDCKStore.prune(Instant.now().epochSecond, (dckDays * 86400).toLong())
  }

  /**
   * NFD then strip marks, so "É" folds to "e".
   */
  private fun fold(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

  /**
   * Accent- and case-insensitive substring search over verified post and edit
   * bodies and their file clip texts, newest first.
   */
  fun search(q: String, limit: Int = 50): List<LocalHit> {
    val trimmed = q.trim()
    if (trimmed.isEmpty()) return emptyList()
    val needle = fold(trimmed)
    val out = mutableListOf<LocalHit>()
    for (item in state.items.values) {
      if (item.verdict != ChatE2EEMark.verified) continue
      if (item.kind != ChatKind.post && item.kind != ChatKind.edit) continue
      // Payloads that fail to decode are skipped.
      val node = runCatching { CJSON.decodeCanonical(item.payload) }.getOrNull() ?: continue
      val body = node["t"]?.text ?: continue
      val blind =
        (listOf(body) + (node["f"]?.list.orEmpty()).mapNotNull { it["clip"]?.get("tx")?.text })
      val snippet = blind.firstOrNull { fold(it).contains(needle) } ?: continue
      out +=
        LocalHit(
          item.cid,
          if (item.kind == ChatKind.edit) item.ref else item.mid,
          item.from,
          item.s / 1000.0,
          snippet.take(140),
        )
    }
    // The limit applies after sorting all hits, so the newest are kept.
    return out.sortedByDescending { it.sentAt }.take(limit)
  }

  fun keyFor(cid: String): ChatConvKey? {
    val key = conversationKey(cid) ?: return null
    return ChatConvKey.of(key)
  }

  /** Whether history sharing is on; a relay that forbids it overrides the local setting. */
  var historyShare: Boolean
    get() = state.historyShare && !relayForbidsShare
    set(value) {
      // The local choice is stored even while the relay forbids sharing; the flow gets the
      // effective value.
      state.historyShare = value
      save()
      if (!value) {
        shareRequests = emptyList()
      }
      _historyShare.value = historyShare
    }

  fun safetyCode(b: ChatBundle): String {
    val x509 = CertChain.certificate(b.cert) ?: return ""
    return E2EECrypto.safetyCode(x509) ?: ""
  }

  fun deviceTag(principal: String, device: String): String {
    val b = bundle(principal, device) ?: return ""
    return if (isWebDevice(b)) "Web" else ""
  }

  fun declineShare(b: ChatBundle) {
    shareRequests = shareRequests.filter { it.device != b.device }
  }

  /**
   * Approves a history share to another device of the same principal: wraps the
   * stored keys of the given conversations (at most 20 000) for that device and
   * posts them through the relay. Browsers never get history.
   */
  suspend fun approveShare(b: ChatBundle, memberCids: Set<String>) {
    // The request is removed before any check, so it is used up even when the share is refused
    // below.
    shareRequests = shareRequests.filter { it.device != b.device }
    if (!historyShare || b.principal != myPrincipal) return
    val (relay, session) = relayOrNull() ?: return
    if (isWebDevice(b)) {
      log("chat-e2ee: history is never shared with a browser")
      return
    }
    val shares = buildList {
      for ((id, rec) in state.keys) {
        // Ids without four fields or with a non-numeric epoch are skipped.
        val parts = id.split("|").takeIf { it.size == 4 } ?: continue
        if (parts[0] !in memberCids) continue
        val epoch = parts[3].toLongOrNull() ?: continue
        // Checked before adding, so at most 20 000 wraps are built.
        if (size >= 20_000) break
        val wrap = shareItem(parts[0], parts[1], parts[2], epoch, rec.key, b) ?: continue
        add(wrap)
      }
    }
    // The notice is recorded only once the relay accepted the shares.
    if (!postShares(relay, session, shares)) return
    state.shareNotices =
        state.shareNotices +
            listOf(
                ChatShareNotice("out-${b.device}", labels[b.device] ?: b.device, nowS()),
            )
    shareNotices = state.shareNotices
    save()
  }

  internal fun shareItem(
      cid: String,
      kp: String,
      kd: String,
      epoch: Long,
      key: ByteArray,
      b: ChatBundle,
  ): Map<String, Any>? {
    // A fresh ephemeral key for every wrapped key.
    val eph = P384.generate()
    val ephX963 = P384.x963(eph.public as ECPublicKey)
    val aad =
        ChatWrap.shareInfo(cid, kp, kd, epoch, myDevice, b.device, ephX963, b.dck)
    val ct = runCatching { ChatWrap.seal(key, eph.private, b.dck, aad) }.getOrNull() ?: return null
    // The same time goes into the signature and the wrap, so both must match.
    val sentMs = nowMs
    // The signature covers this hash of the recipient's DCK, not the DCK itself.
    val dckHash = ChatE2EE.sha256(b.dck)
    val sig =
        runCatching {
              sign(
                  ChatWrap.shareSigBytes(
                      cid, kp, kd, epoch, myDevice, b.device, ephX963, dckHash, ct, sentMs, mySerial,
                  ),
              )
            }
            .getOrNull() ?: return null
    val wrap =
        ChatWrap(
            cid,
            kp,
            kd,
            epoch,
            myPrincipal,
            b.device,
            ephX963,
            dckHash,
            ct,
            ChatE2EE.zeroHash,
            ChatE2EE.Head.none,
            sentMs,
            mySerial,
            sig,
        )
    wrap.share = true
    wrap.shareFrom = myDevice
    return wrap.dict
  }
}
