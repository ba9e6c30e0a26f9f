/*
 * Stores the state that notification handling needs, such as conversations, people, keys, sender
 * certificates, a revocation list and user preferences, as one JSON document sealed with AES-GCM.
 * write seals the object and replaces the target file through a temp file and rename, and load
 * reads, size-checks and opens it, returning null on any failure. The target is an explicit file
 * or the shared url, and the key comes from SecureStore unless passed in. callState exposes a
 * call-related snapshot, and setCallState merges one back into memory only, so a write must follow
 * to persist it.
 */
package com.selbelor.meet.notify

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.Base64Bytes
import com.selbelor.meet.core.KeychainGroup
import com.selbelor.meet.core.SecureStore
import java.io.File
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class NotifyCache(
  var me: String,
  var device: String,
  var people: Map<String, String>,
  var convs: Map<String, Conv>,
  var deleted: Map<String, List<String>>,
  var epochs: Map<String, Long>,
  var meetings: Map<String, Meeting>,
  var keys: Map<String, @Serializable(with = Base64Bytes::class) ByteArray>,
  var senders: Map<String, Sender>,
  var heads: Map<String, Head>,
  var crl: CRL,
  var settled: List<String>,
  var prefs: Prefs,
) {
  @Serializable
  data class Conv(
    var title: String, var kind: String, var cid: String,
    var encrypted: Boolean, var since: Long, var level: String,
    var floor: Long, @SerialName("previews_off") var previewsOff: Boolean,
  )

  /**
   * Hand-written equals and hashCode compare the hash byte arrays by content; generated ones would
   * compare array references.
   */
  @Serializable
  class Head(
    val seq: Long,
    val hashes: Map<String, @Serializable(with = Base64Bytes::class) ByteArray>,
  ) {
    override fun equals(other: Any?): Boolean =
      other is Head && other.seq == seq && bytesMapEqual(other.hashes, hashes)

    override fun hashCode(): Int = seq.hashCode() * 31 + bytesMapHash(hashes)

    override fun toString(): String = "Head($seq, ${hashes.size} hashes)"
  }

  @Serializable
  data class Meeting(val title: String, val start: Long, val organizer: String)

  /**
   * spki is compared and hashed by content, and toString leaves the key bytes out.
   */
  @Serializable
  class Sender(
    val principal: String,
    @Serializable(with = Base64Bytes::class) val spki: ByteArray,
    val serial: String,
    @SerialName("not_before") val notBefore: Long,
    @SerialName("not_after") val notAfter: Long,
  ) {
    override fun equals(other: Any?): Boolean =
      other is Sender && other.principal == principal && other.spki.contentEquals(spki) &&
        other.serial == serial && other.notBefore == notBefore && other.notAfter == notAfter

    override fun hashCode(): Int =
      listOf(principal, serial, notBefore, notAfter).hashCode() * 31 + spki.contentHashCode()

    override fun toString(): String = "Sender($principal, $serial)"
  }

  @Serializable
  data class CRL(
    val revoked: List<String>,
    @SerialName("this_update") val thisUpdate: Long,
    @SerialName("next_update") val nextUpdate: Long,
    val fetched: Long,
  ) {
    companion object {
      /**
       * All times are zero, so crlCurrent fails for any positive now because nextUpdate > n is
       * false.
       */
      val empty = CRL(emptyList(), 0, 0, 0)
    }
  }

  @Serializable
  data class Prefs(
    var previews: Boolean,
    @SerialName("previews_forced") var previewsForced: Boolean,
    var ringtone: String,
    @SerialName("message_sound") var messageSound: String,
    @SerialName("dnd_until") var dndUntil: Long,
  ) {
    companion object {
      /**
       * A getter builds a fresh Prefs on each access, so mutating its vars never changes the
       * default seen by later callers.
       */
      val standard: Prefs
        get() = Prefs(true, false, NotifyRingtone.standard.rawValue,
                      NotifyMessageSound.standard.rawValue, 0)
    }
  }

  /**
   * keys goes through bytesMapEqual because ByteArray values would otherwise compare by reference.
   */
  override fun equals(other: Any?): Boolean =
    other is NotifyCache && other.me == me && other.device == device &&
      other.people == people && other.convs == convs &&
      other.deleted == deleted && other.epochs == epochs &&
      other.meetings == meetings && bytesMapEqual(other.keys, keys) &&
      other.senders == senders && other.heads == heads &&
      other.crl == crl && other.settled == settled &&
      other.prefs == prefs

  override fun hashCode(): Int =
    listOf(me, device, people, convs, deleted, epochs, meetings, senders, heads, crl, settled, prefs)
      .hashCode() * 31 + bytesMapHash(keys)

  // A fetch time up to 300 seconds in the future is tolerated.
  fun crlCurrent(now: Instant): Boolean {
    val n = now.seconds
    // All four tests must pass. Example with nextUpdate in the future, fetched 7200 s ago and
    // thisUpdate 30000 s ago: this is current. With fetched 25000 s ago it exceeds crlMaxAge
    // (21600) and is stale.
    return crl.nextUpdate > n && n - crl.fetched <= crlMaxAge &&
      crl.fetched <= 300.0 + n &&
      n - crl.thisUpdate <= crlMaxIssueAge
  }

  /**
   * A conversation missing from convs counts as not having previews turned off on its own; the
   * global and forced flags still apply.
   */
  fun previewsOff(conv: String) =
    NotifyPreview.previewsOff(
      prefs.previews,
      prefs.previewsForced,
      convs[conv]?.previewsOff ?: false,
    )

  /**
   * Each access builds a new snapshot, with the level, title and kind maps keyed by conversation
   * id.
   */
  val callState: NotifyCallState
    get() = NotifyCallState(
      me,
      device,
      people,
      convs.mapValues { (_, v) -> v.level },
      convs.mapValues { (_, v) -> v.title },
      convs.mapValues { (_, v) -> v.kind },
      meetings.mapValues { (_, v) -> v.title },
      settled.toSet(),
      prefs.dndUntil,
      prefs.ringtone,
    )

  fun setCallState(s: NotifyCallState) {
    // Sorting gives a stable list order whatever order the set iterates in, so equality and the
    // serialized bytes stay deterministic.
    settled = s.settled.sorted()
    prefs = prefs.copy(ringtone = s.ringtone, dndUntil = s.dndUntil)
    convs = convs.toMutableMap().apply {
      // Only level is merged back. Levels for ids not in convs are skipped, since return@forEach
      // ends just that entry.
      s.levels.forEach { (k, level) ->
        this[k] = this[k]?.copy(level = level) ?: return@forEach
      }
    }
  }

  // Sealed layout: 12-byte nonce followed by the AES-GCM ciphertext.
  fun seal(key: ByteArray): ByteArray {
    val plain = json.encodeToString(serializer(), this).encodeToByteArray()
    val nonce = ChatE2EE.randomBytes(12)
    // The fixed aad binds the ciphertext to this cache format, so opening with any other aad
    // fails.
    val out = nonce + ChatE2EE.aesGcmSeal(plain, key, nonce, aad)
    // The size limit is checked after sealing; when it throws, nothing has been written.
    if (out.size > maxBytes) throw NotifyCacheError(NotifyCacheError.Reason.tooBig)
    return out
  }

  fun write(file: File? = null, key: ByteArray) {
    val target = file ?: url ?: throw NotifyCacheError(NotifyCacheError.Reason.noContainer)
    val data = seal(key)
    target.parentFile?.mkdirs()
    // The temp file sits beside the target, so the rename replaces it without readers seeing a
    // partial file. If the rename fails, the target is deleted and the rename retried, which
    // leaves no cache file for a moment.
    val tmp = File(target.parentFile, target.name + ".tmp")
    tmp.writeBytes(data)
    if (!tmp.renameTo(target)) {
      target.delete()
      if (!tmp.renameTo(target)) {
        tmp.delete()
        throw NotifyCacheError(NotifyCacheError.Reason.noContainer)
      }
    }
  }

  companion object {
    /**
     * Unknown keys are ignored when decoding, and defaults are always encoded.
     */
    private val json = Json {
      ignoreUnknownKeys = true
      encodeDefaults = true
    }

    const val maxConvs = 1000
    const val maxPeople = 2000
    const val maxDeleted = 5000
    const val maxSenders = 5000
    const val maxKeys = 5000
    const val headHashes = 64
    const val maxBytes = 4 * 1024 * 1024
    /**
     * Durations are in seconds as Double, e.g. 30 days = 2,592,000.
     */
    const val deletedDays = 30.0 * 86400
    const val convDays = 90.0 * 86400
    const val meetingDays = 2.0 * 86400
    const val keyDays = 30.0 * 86400
    const val settledFor = 2.0 * 3600
    const val crlMaxAge = 6.0 * 3600
    const val crlMaxIssueAge = 24.0 * 3600
    private val aad: ByteArray = "lucid-meet-notify-cache-v1".encodeToByteArray()

    /**
     * Volatile makes a path set on one thread visible to readers on others.
     */
    @Volatile var url: File? = null

    fun key(): ByteArray? =
      try {
        SecureStore.shared.data(
          "com.selbelor.LucidMeet.chat-e2ee",
          KeychainGroup.SharedItem.notifyCacheKey.rawValue,
        )
      } catch (_: IllegalStateException) {
        // Only IllegalStateException is turned into null; other exceptions from the store
        // propagate.
        null
      }

    fun open(sealed: ByteArray, key: ByteArray): NotifyCache? {
      // A 32-byte key means AES-256. The 28-byte minimum is the 12-byte nonce plus a 16-byte GCM
      // tag.
      if (sealed.size > maxBytes || key.size != 32 || sealed.size < 28) return null
      return try {
        val plain = ChatE2EE.aesGcmOpen(
          sealed.copyOfRange(12, sealed.size),
          key,
          sealed.copyOfRange(0, 12),
          aad,
        )
        json.decodeFromString(serializer(), plain.decodeToString())
      } catch (_: Exception) {
        // Failed authentication, malformed JSON and missing fields all give the same null.
        null
      }
    }

    fun load(file: File? = null, key: ByteArray? = null): NotifyCache? {
      val target = file ?: url ?: return null
      val k = key ?: key() ?: return null
      // The length is checked before reading, so an oversized file is never loaded into memory.
      if (!target.isFile || target.length() > maxBytes) return null
      val sealed = try {
        target.readBytes()
      } catch (_: Exception) {
        return null
      }
      return open(sealed, k)
    }

    fun loadCallState(): NotifyCallState? = load()?.callState

    fun wipe() {
      // The delete result is ignored, and the push replay state is wiped as well.
      url?.delete()
      PushReplay.wipe()
    }
  }
}

/** Equal when both maps hold the same keys with byte arrays of equal content. */
internal fun bytesMapEqual(a: Map<String, ByteArray>, b: Map<String, ByteArray>) =
    a.size == b.size && a.all { (k, v) ->
        val o = b[k] ?: return@all false
        // Equal sizes plus every key of a matching in b make the check symmetric. Summing the
        // per-entry xor in bytesMapHash makes that hash independent of map order.
        o.contentEquals(v)
    }

/** Order-independent hash over keys and byte array contents. */
internal fun bytesMapHash(a: Map<String, ByteArray>) =
    a.entries.sumOf { (k, v) -> (k.hashCode()) xor v.contentHashCode() }
