package com.selbelor.meet.notify

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatEnvelope
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.chate2ee.ChatWrap
import com.selbelor.meet.core.PhoneWords
import com.selbelor.meet.core.SmsConv
import com.selbelor.meet.core.SmsWords

import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Instant

/**
 * Decides what an incoming sealed push shows and how it sounds, over plain
 * values and one injected [NotifyServiceEnvironment]. Every failure keeps the
 * notification it was given, with the [NotifyOutcome] that explains why.
 */
object NotifyService {
    const val deadline = 5_000L
    const val freshMs = 600_000L
    const val previewLimit = 300

    /**
     * Instants before the epoch clamp to 0.
     */
    fun ms(date: Instant): Long = maxOf(0L, date.toEpochMilli())

    /** Opens and checks the seal in [userInfo], reports the fallback decision
     *  through [progress] once the seal is accepted, then tries for a verified
     *  message preview. */
    fun decide(
        userInfo: Map<String, Any?>,
        category: String,
        now: Instant,
        env: NotifyServiceEnvironment,
        progress: (NotifyDecision) -> Unit = {},
    ): NotifyDecision {
        // 1. The seal, its key id and its origin tag.
        val rawSeal = userInfo["s"] as? String
        val rawSealKey = userInfo["sk"] as? String
        val rawOrigin = userInfo["o"] as? String
        // Any of the three fields missing, not a string, or empty means there is no seal.
        if (rawSeal.isNullOrEmpty() || rawSealKey.isNullOrEmpty() || rawOrigin.isNullOrEmpty())
            return NotifyDecision.unchanged(NotifyOutcome.noSeal)

        // 2. The keys, then origin trust.
        val devicePrivate = env.personKey()
            ?: return NotifyDecision.unchanged(if (env.isLocked()) NotifyOutcome.locked else NotifyOutcome.unknownKey)
        val unsealKey = env.sealKey(rawSealKey)
            ?: return NotifyDecision.unchanged(if (env.isLocked()) NotifyOutcome.locked else NotifyOutcome.unknownKey)
        // Origin is checked before the seal is opened, so a foreign origin never reaches
        // decryption.
        if (!PushSeal.originOK(rawOrigin, devicePrivate, PushChannel.alert, rawSealKey, rawSeal))
            return NotifyDecision.unchanged(NotifyOutcome.badOrigin)

        // 3. The seal.
        val cache = env.cache()
            ?: return NotifyDecision.unchanged(if (env.isLocked()) NotifyOutcome.locked else NotifyOutcome.noSeal)
        val inner: PushInner
        try {
            inner = PushSeal.open(rawSeal, PushChannel.alert, cache.device, unsealKey)
        } catch (error: Exception) {
            return NotifyDecision.unchanged(outcome(error))
        }

        // 4. Tamper- and reorder-evidence.
        if (!PushSeal.kindOK(inner.k, PushChannel.alert, category))
            return NotifyDecision.unchanged(NotifyOutcome.wrongKind)
        if (PushSeal.stale(inner.ts, now))
            return NotifyDecision.unchanged(NotifyOutcome.stale)
        val freshness = ms(now)

        // 5. Names and the replay tag.
        val names = Names(cache, inner)
        // The tag depends only on the device key, kind and id, so a repeated push gives the same
        // tag and is caught as a replay.
        val tag = PushSeal.tag(devicePrivate, inner.k, inner.id)
        val userInfoOut = mutableMapOf<String, String>("h" to tag)
        (userInfo["c"] as? String)?.takeIf { it.isNotEmpty() }?.let { userInfoOut["c"] = it }

        // 6. The safe fallback, reported before anything is decrypted.
        val base = NotifyDecision(
            outcome = NotifyOutcome.preview,
            text = words(inner, names, cache),
            sound = sound(inner.k, cache.prefs),
            userInfo = userInfoOut,
        )
        // A copy is reported because base's outcome and sound are changed below, and the reported
        // fallback must not change with them.
        progress(base.copy())

        // 7. A replayed tag, or no replay record at all, stays silent.
        when (env.recordReplay(tag)) {
            // true means the tag was recorded fresh. false means it was seen before. null means no
            // record could be kept, which is reported as locked. The last two keep the fallback
            // text but never sound.
            true -> {}
            false -> {
                base.outcome = NotifyOutcome.replay
                base.sound = NotifySound.Silent
                return base
            }
            null -> {
                base.outcome = NotifyOutcome.locked
                base.sound = NotifySound.Silent
                return base
            }
        }

        // 8. Only messages get a preview.
        if (inner.k == "msg") {
            // From here every early return of base reports noPreviewSetting unless a later step
            // replaces it.
            base.outcome = NotifyOutcome.noPreviewSetting
        } else {
            return base
        }

        // 9. Texting conversations carry their text in the seal itself.
        SmsConv.number(inner.conv)?.let { conv ->
            return smsPreview(inner, cache)?.let { base.copy(NotifyOutcome.preview, SmsWords.notification(conv, it)) } ?: base
        }

        // 10. Account chats. Honor the user's choice BEFORE anything is read.
        if (cache.previewsOff(inner.conv) || !inner.enc) return base
        // A message seal without an envelope is reported as too big.
        val envelopeMap = inner.env ?: run { base.outcome = NotifyOutcome.tooBig; return base }
        // The failure paths below change only this copy, so base keeps its own outcome.
        val unverified = base.copy(text = messageWords(names, false, false, NotifyMessageBody.NotVerified))

        // 11. The verification chain.
        val conv = cache.convs[inner.conv]
        // A conversation that is unknown or has no cid cannot be verified.
        if (conv == null || conv.cid.isEmpty()) { unverified.outcome = NotifyOutcome.unknownConv; return unverified }
        when (val done = verify(inner, envelopeMap, conv, cache, freshness, env)) {
            is Verified.Failure -> { unverified.outcome = done.why; return unverified }
            is Verified.Success -> {
                val opened = done.opened
                val mention = NotifyPreview.mentions(opened.payload, cache.me)
                val reply = replyShown(inner, opened.envelope)
                val words = NotifyPreview.text(opened.payload, previewLimit, cache.people)
                return base.copy(NotifyOutcome.preview, messageWords(names, mention, reply, NotifyMessageBody.Text(words)))
            }
        }
    }

    /**
     * A reply shows as one only when the seal says so and the envelope carries a quote or a
     * target.
     */
    fun replyShown(inner: PushInner, envelope: ChatEnvelope): Boolean = inner.reply && (envelope.q.isNotEmpty() || envelope.t.isNotEmpty())

    /** A seal error maps to its own outcome where it has one; anything else
        is [NotifyOutcome.noSeal]. */
    fun outcome(error: Throwable): NotifyOutcome = (error as? PushSealError)?.let { NotifyOutcome.of(it.outcome) } ?: NotifyOutcome.noSeal

    /* The words for an account-chat message. */
    fun messageWords(names: Names, mention: Boolean, reply: Boolean, body: NotifyMessageBody): NotifyText =
        NotifyWords.message(names.sender, names.conv, names.convKind, mention, reply, body)

    /** The preview only where the user has not turned previews off. A text
        that is empty once cleaned gives no preview. */
    fun smsPreview(inner: PushInner, cache: NotifyCache): String? {
        if (cache.previewsOff(inner.conv)) return null
        // The text is cleaned, collapsed and cut to previewLimit. An empty result gives no
        // preview.
        return inner.raw["text"]?.text?.let(NotifyPreview::clean)?.let(NotifyPreview::collapse)
            ?.let { NotifyPreview.cut(it, previewLimit) }?.takeIf { it.isNotEmpty() }
    }

    /* The fallback words for a notification, before any message is verified. */
    fun words(inner: PushInner, names: Names, cache: NotifyCache): NotifyText = when (inner.k) {
        "missed" -> NotifyWords.missed(names.sender, names.conv, names.convKind)
        "msg" -> SmsConv.number(inner.conv)?.let { SmsWords.notification(it, null) }
            ?: messageWords(names, false, false, NotifyMessageBody.PreviewsOff)
        "call", "live" -> NotifyWords.incomingAlert(inner.k, names.sender, names.conv, names.convKind, cache.meetings[inner.room]?.title?.let(NotifyPreview::clean) ?: "", inner.others)
        "invite", "update", "cancel" -> NotifyWords.meeting(inner.k, names.sender, cache.meetings[inner.id]?.title?.let(NotifyPreview::clean) ?: "", Instant.ofEpochSecond(inner.start))
        else -> messageWords(names, false, false, NotifyMessageBody.PreviewsOff)
    }

    /** Calls ring with the recipient's ringtone; every other known kind
        follows the recipient's message sound. */
    fun sound(kind: String, prefs: NotifyCache.Prefs): NotifySound = when (kind) {
        "cancel", "invite", "missed", "update", "msg" -> when (val messageSound = NotifyMessageSound(prefs.messageSound)) {
            NotifyMessageSound.none -> NotifySound.Silent
            NotifyMessageSound.system -> NotifySound.System
            else -> messageSound.file?.let(NotifySound::Named) ?: NotifySound.Keep
        }
        "call", "live" -> NotifyRingtone(prefs.ringtone).file?.let(NotifySound::Named) ?: NotifySound.SystemRingtone
        // an unknown kind never gets to choose its own sound
        else -> NotifySound.Keep
    }

    sealed class Verified {
        class Success(val opened: Opened) : Verified()
        data class Failure(val why: NotifyOutcome) : Verified()
    }

    class Names(cache: NotifyCache, inner: PushInner) {
        /**
         * A phone sender's words take precedence over the people cache.
         */
        val sender: String = inner.phone?.let(PhoneWords::who) ?: NotifyPreview.name(cache.people[inner.from], inner.from)
        val convKind: String
        val conv: String
        init {
            val cached = cache.convs[inner.conv]
            if (cached != null) {
                convKind = cached.kind
                // A direct message shows no conversation title.
                conv = if (cached.kind != "dm") NotifyPreview.clean(cached.title) else ""
            } else {
                // For an uncached conversation, the kind is inferred from the "dm:" prefix alone.
                convKind = if (inner.conv.startsWith("dm:")) "dm" else ""
                conv = ""
            }
        }
    }

    class Opened(val envelope: ChatEnvelope, val payload: CJSON)

    /* Checks the sender's certificate, revocation, freshness, erasure and the
       pinned chain, then opens the message under its key. */
    fun verify(inner: PushInner, envelope: Map<String, Any?>, conv: NotifyCache.Conv, cache: NotifyCache, nowMs: Long, env: NotifyServiceEnvironment): Verified {
        val crl = cache.crl
        /**
         * A revocation list that is not current fails every message before the envelope is read.
         */
        if (!cache.crlCurrent(Instant.ofEpochMilli(nowMs)))
            return verifyFail(NotifyOutcome.crlStale)
        val e = ChatEnvelope.from(envelope) ?: return verifyFail(NotifyOutcome.notVerified)
        /**
         * Serials are compared in lower case on both sides, here and in the revocation check.
         */
        val serial = e.sr.lowercase()
        val sender = cache.senders[e.d]
        if (sender == null || sender.principal != inner.from
            || sender.serial.lowercase() != serial || e.s < sender.notBefore * 1000 || e.s >= sender.notAfter * 1000)
            return verifyFail(NotifyOutcome.notVerified)
        if (crl.revoked.any { it.lowercase() == serial }) return verifyFail(NotifyOutcome.notVerified)
        /**
         * The distance works both ways, so a message time up to 600_000 ms (ten minutes) ahead of
         * or behind now passes.
         */
        if (distance(e.s, nowMs) > freshMs) return verifyFail(NotifyOutcome.stale)
        /**
         * A message at or below the conversation's floor counts as erased.
         */
        if (e.s <= conv.floor) return verifyFail(NotifyOutcome.erased)
        if (cache.deleted[conv.cid]?.contains(inner.id) == true) return verifyFail(NotifyOutcome.erased)
        // Only top-level posts preview; a channel post must match its pinned chain head.
        if (e.k == ChatKind.post && e.r.isEmpty()) {
            if (conv.cid.startsWith("ch:")) {
                val pin = cache.heads[conv.cid]
                val pinned = pin?.hashes?.get(e.ls.toString())
                // The claimed sequence must not run past the pinned head, and the hash pinned at
                // that sequence must match the envelope's byte for byte.
                if (pin == null || e.ls > pin.seq || pinned == null || !pinned.contentEquals(e.lh)) return verifyFail(NotifyOutcome.notVerified)
            }
            val pairKey = "${conv.cid}|${inner.from}|${e.d}"
            val wrapped = inner.wrap
            // Cached message keys are looked up as "cid|from|device|epoch", for example
            // "ch:a|u1|d7|3".
            val messageKey = cache.keys["$pairKey|${e.e}"]
                ?: run {
                    val newest = cache.epochs[pairKey]
                    // A wrapped key is opened only for an epoch newer than the newest known for
                    // this pair. A rider for an equal or older epoch is refused as oldEpoch rather
                    // than opened.
                    if (wrapped != null && (newest == null || e.e > newest)) {
                        openRider(wrapped, conv.cid, inner.from, e, cache, env)
                            ?: return verifyFail(NotifyOutcome.noKey)
                    } else if (wrapped != null) return verifyFail(NotifyOutcome.oldEpoch)
                    else return verifyFail(NotifyOutcome.noKey)
                }
            val verifiedKey = sender.spki
            return try {
                // The signature is checked against the sender's cached key, never a key carried in
                // the envelope.
                Verified.Success(Opened(e, e.open(messageKey, conv.cid, inner.from, inner.id) { signature, signed -> signatureOK(signature, signed, verifiedKey) }))
            } catch (_: Exception) { verifyFail(NotifyOutcome.notVerified) }
        }
        /**
         * Replies and anything other than a post are never previewed.
         */
        return verifyFail(NotifyOutcome.notVerified)
    }

    private fun verifyFail(outcome: NotifyOutcome) = Verified.Failure(outcome)

    /* Opens a message key wrapped in the push with the matching device chat
       key; any failure gives no key. */
    fun openRider(w: PushWrapRider, cid: String, from: String, e: ChatEnvelope, cache: NotifyCache, env: NotifyServiceEnvironment): ByteArray? {
        // No device chat key for this hash means no message key.
        val keyPair = env.dck(w.dckSHA256) ?: return null
        val info = ChatWrap.info(cid, from, e.d, e.e, cache.me, cache.device, w.eph, keyPair.pub)
        return try { ChatWrap.open(w.blob, keyPair.priv, w.eph, info) } catch (_: Exception) { null }
    }

    /** The signing input verified against the sender device's pinned key:
        P-256 with SHA-256 or P-384 with SHA-384, through the platform's
        cryptography. */
    fun signatureOK(sig: String, data: ByteArray, spki: ByteArray): Boolean {
        val rs = ChatE2EE.unb64(sig) ?: return false
        return try {
            val factory = KeyFactory.getInstance("EC")
            val publicKey = factory.generatePublic(X509EncodedKeySpec(spki)) as? ECPublicKey ?: return false
            // The curve's field size picks the hash. Only 256- and 384-bit curves are accepted.
            val digest = when (publicKey.params.curve.field.fieldSize) { 256 -> "SHA256withECDSA"; 384 -> "SHA384withECDSA"; else -> return false }
            val signature = Signature.getInstance(digest)
            signature.initVerify(publicKey)
            signature.update(data)
            signature.verify(rs)
        } catch (_: Exception) {
            false
        }
    }

    /* The generic notification that stands when no decision changes it. */
    fun original(data: Map<String, String>, category: String): NotifyContent {
        // Only these three categories reach the fallback words; any other gets "".
        val know = when (category) { "call", "missed", "msg" -> category; else -> "" }
        return NotifyContent(
            title = "Lucid Meet",
            body = NotifyWords.fallback(know),
            category = category,
            threadID = data["c"] ?: "",
            userInfo = data,
            badge = data["badge"]?.toIntOrNull(),
        )
    }

    /* Stamps the decision's words, user info and sound onto [original];
       without words, [original] stays as it is. */
    fun apply(d: NotifyDecision, original: NotifyContent): NotifyContent {
        // Without words, the original stays whole, including its user info and sound.
        val text = d.text ?: return original
        // A Keep sound leaves the original's sound in place.
        return original.copy(title = text.title, subtitle = text.subtitle, body = text.body,
            userInfo = d.userInfo, sound = if (d.sound == NotifySound.Keep) original.sound else d.sound)
    }

    fun distance(a: Long, b: Long) = if (a > b) a - b else b - a
}
