package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.P384
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.SfuIdentity
import com.selbelor.meet.core.bool
import com.selbelor.meet.core.dict
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.core.str
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.SecIdentity
import io.livekit.android.e2ee.BaseKeyProvider
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The call's end-to-end encryption: who in the call is verified, the sender keys that seal
 * captions and large-call media, and the binding of mesh offers and answers to certificates.
 *
 * Every seat makes a P-384 key for its stay and says hello to each other seat over the call's
 * signals: its certificate and that key, signed. A hello that checks out makes the seat a
 * verified member, and my sender key for the current epoch goes to it, wrapped to its key. When a
 * seat leaves, a new epoch starts with a fresh sender key. Guests show their standing through the
 * admission note on their roster row.
 */
class CallE2EE private constructor() {
    /** A sender key of [peer] for [epoch]. */
    class HeldKey(val peer: String, val epoch: Long, val key: ByteArray)

    /** A wrapped sender key from [peer] that arrived before its hello checked out. */
    class PendingKey(val peer: String, val epoch: Long, val wrapped: String)

    /** One other seat in the call: its roster row and what its hello proved. */
    private class Seat(val peer: String, var principal: String, var name: String, var row: Map<String, Any?>) {
        var cert: X509Certificate? = null
        var epk: ByteArray? = null
        var trust: PeerTrust? = null
    }

    private var engine: CallEngine? = null
    private var room = ""
    /** The stay the keys and admissions are bound to (the join answer's chat stay). */
    internal var stay = ""
        private set
    private var me = ""
    private var myPrincipal = ""
    private var myName = ""
    private var identity: SecIdentity? = null
    private var certPEM = ""
    private var chainPEM = ""
    private var ca: X509Certificate? = null
    private var intermediates: List<X509Certificate> = emptyList()
    private var ephemeral: KeyPair? = null
    private var epoch = 0L
    private var myKey: ByteArray? = null
    private val seats = LinkedHashMap<String, Seat>()
    private var held: List<HeldKey> = emptyList()
    private var pending: List<PendingKey> = emptyList()
    private val helloSent = HashSet<String>()
    private var format = SfuIdentity.Format.legacy

    /** Whether the join answer required end-to-end encryption for this call. */
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()
    /** Whether my sender key is made, so captions can be sealed. */
    private val _keyed = MutableStateFlow(false)
    val keyed: StateFlow<Boolean> = _keyed.asStateFlow()
    /** Media the large call holds back because it may not play here. */
    val blockedMedia = MutableStateFlow(0)
    /** The frame keys for the large call; only while encryption is required there. */
    var keyProvider: CallKeyProvider? = null
        private set
    /** Called whenever trust or keys change, so the media gates are re-decided. */
    var onMediaChange: (() -> Unit)? = null
    /** Bumped whenever trust or keys change, so what the call screen shows of them is drawn again. */
    private val _trust = MutableStateFlow(0)
    val trust: StateFlow<Int> = _trust.asStateFlow()

    // MARK: - The call's life

    /** Takes the join answer: the roster, whether encryption is required, and my keys; then says
     *  hello to everyone already there. */
    suspend fun prepare(engine: CallEngine, reply: Map<String, Any?>) {
        end()
        this.engine = engine
        val rec = engine.model?.identity?.value
        room = engine.room.value
        me = engine.myPeer.value
        stay = str(reply, "chat_stay") ?: ""
        myPrincipal = rec?.email?.lowercase() ?: ""
        myName = rec?.name ?: ""
        identity = rec?.secIdentity
        ca = rec?.caCertificate
        intermediates = rec?.chainCertificates.orEmpty()
        chainPEM = rec?.chainPEM.orEmpty()
        certPEM = identity?.let { CertChain.pem(it.certificate) } ?: ""
        _active.value = dict(reply, "e2ee")?.let { bool(it, "required") } == true
        for (row in dicts(reply, "members").orEmpty()) seat(row)
        if (identity == null) return
        ephemeral = P384.generate()
        if (_active.value) {
            val key = E2EECrypto.randomKey()
            myKey = key
            held = listOf(HeldKey(me, epoch, key))
            // Frame keys are per sender, so the shared-key mode stays off.
            if (str(reply, "media") == "sfu") keyProvider = try {
                CallKeyProvider(BaseKeyProvider(enableSharedKey = false))
            } catch (e: Exception) {
                engine.log("e2ee: no frame key provider: ${e.localizedDescription}")
                null
            }
        }
        for (peer in seats.keys.toList()) hello(peer)
        _keyed.value = myKey != null
    }

    /** Hands my keys and the keys I hold to the large call's frame encryption. */
    fun begin() {
        val provider = keyProvider ?: throw MeetError.Message("This call has no frame keys.")
        if (myKey == null) throw MeetError.Message(E2EEWords.waiting)
        for (h in held) provider.setKey(h.key, participant(h.peer), index(h.epoch))
        provider.setCurrentKeyIndex(index(epoch))
    }

    fun end() {
        engine = null
        seats.clear()
        held = emptyList()
        pending = emptyList()
        helloSent.clear()
        ephemeral = null
        myKey = null
        epoch = 0
        identity = null
        keyProvider = null
        format = SfuIdentity.Format.legacy
        _active.value = false
        _keyed.value = false
        blockedMedia.value = 0
    }

    /** Every event of the call: arrivals, departures and the hellos and keys among the signals. */
    suspend fun event(e: Map<String, Any?>) {
        if (engine == null) return
        when (str(e, "type")) {
            "join" -> {
                val peer = seat(e) ?: return
                if (peer !in helloSent) hello(peer)
                changed()
            }
            "leave" -> {
                val peer = str(e, "peer") ?: return
                if (seats.remove(peer) == null) return
                held = held.filter { it.peer != peer }
                pending = pending.filter { it.peer != peer }
                helloSent.remove(peer)
                rekey()
                changed()
            }
            "signal" -> {
                val from = str(e, "from") ?: return
                val data = dict(e, "data") ?: return
                when (str(data, "kind")) {
                    "e2ee_hello" -> gotHello(from, data)
                    "e2ee_key" -> gotKey(from, data)
                }
            }
        }
    }

    /** The SFU grant says how participant identities are written. */
    fun noteSfuFormat(grant: Map<String, Any?>) {
        format = SfuIdentity.Format.of(grant)
    }

    // MARK: - Seats and hellos

    /** Adds or refreshes a seat from a roster row; returns its peer. */
    private fun seat(row: Map<String, Any?>): String? {
        val peer = str(row, "peer") ?: return null
        if (peer == me) return null
        val seat = seats.getOrPut(peer) { Seat(peer, "", "", row) }
        str(row, "principal")?.let { seat.principal = it.lowercase() }
        str(row, "name")?.let { seat.name = it }
        seat.row = row
        if (ChatE2EE.isGuestPrincipal(seat.principal)) seat.trust = guestTrust(seat)
        return peer
    }

    /** A guest's standing from the admission note on its row, accepted by this phone's setting. */
    private fun guestTrust(seat: Seat): PeerTrust {
        val ca = ca ?: return PeerTrust.notVerified(PeerTrust.notVerifiedWords)
        val standing = try {
            GuestAdmissionCheck.standing(seat.row, room, stay, ::admitter, ca, intermediates)
        } catch (e: Exception) {
            GuestStanding.none
        }
        return PeerTrust.guest(standing, BrowserTrust.acceptGuest(standing, BrowserTrust.setting))
    }

    /** A verified member (or I) who may have admitted a guest. */
    private fun admitter(peer: String): GuestAdmissionCheck.Admitter? {
        val id = identity
        if (peer == me && id != null) return GuestAdmissionCheck.Admitter(id.certificate, myPrincipal, myName)
        val seat = seats[peer] ?: return null
        val cert = seat.cert ?: return null
        if (seat.trust !is PeerTrust.verified) return null
        return GuestAdmissionCheck.Admitter(cert, seat.principal, seat.name)
    }

    /** My certificate and stay key, the key signed for this room, stay and seat. */
    private suspend fun hello(peer: String) {
        val engine = engine ?: return
        val pair = ephemeral ?: return
        val id = identity ?: return
        helloSent.add(peer)
        val epk = P384.x963(pair.public as ECPublicKey)
        val sig = try {
            E2EECrypto.sign(E2EECrypto.epkBytes(room, stay, me, epk), id)
        } catch (e: MeetError) {
            engine.log("e2ee: hello not signed: ${e.localizedDescription}")
            return
        }
        engine.sendSignal(peer, mapOf(
            "kind" to "e2ee_hello", "cert" to certPEM, "chain" to chainPEM,
            "epk" to ChatE2EE.b64(epk), "sig" to sig,
        ))
    }

    private suspend fun gotHello(from: String, d: Map<String, Any?>) {
        val ca = ca ?: return
        val seat = seats.getOrPut(from) { Seat(from, "", "", emptyMap()) }
        val pem = str(d, "cert") ?: return
        val epk = str(d, "epk")?.let { ChatE2EE.unb64(it) } ?: return
        val cert = CertChain.certificate(pem) ?: return
        // The certificate must name the principal the relay seated, and sign this stay's key.
        val verdict = try {
            E2EECrypto.checkMember(pem, seat.principal, ca, intermediates, chainPEM = str(d, "chain") ?: "")
        } catch (e: Exception) {
            E2EECertVerdict.Refused
        }
        val signed = P384.isValidPoint(epk) &&
            E2EECrypto.verify(str(d, "sig") ?: "", E2EECrypto.epkBytes(room, stay, from, epk), cert)
        seat.trust = when {
            verdict is E2EECertVerdict.Ok && signed -> PeerTrust.verified(verdict.lite)
            verdict is E2EECertVerdict.RevocationUnknown -> PeerTrust.notVerified(PeerTrust.revocationWords)
            else -> PeerTrust.notVerified(PeerTrust.notVerifiedWords)
        }
        if (seat.trust !is PeerTrust.verified) {
            engine?.log("e2ee: the hello of $from did not verify")
            changed()
            return
        }
        seat.cert = cert
        seat.epk = epk
        if (from !in helloSent) hello(from)
        sendKey(seat)
        // Keys that came before this hello open now, oldest epoch first.
        val waiting = pending.filter { it.peer == from }.sortedWith(CallE2EEOpenPendingComparator())
        pending = pending - waiting.toSet()
        for (p in waiting) open(seat, p.epoch, p.wrapped)
        // A member's hello can turn its guests' admission notes good.
        for (s in seats.values) if (ChatE2EE.isGuestPrincipal(s.principal)) s.trust = guestTrust(s)
        changed()
    }

    // MARK: - Sender keys

    /** My sender key for the current epoch, wrapped to the seat's stay key. */
    private suspend fun sendKey(seat: Seat) {
        val engine = engine ?: return
        val key = myKey ?: return
        val epk = seat.epk ?: return
        val mine = ephemeral?.private ?: return
        val wrapped = try {
            E2EECrypto.wrap(key, mine, epk, E2EECrypto.wrapInfo(room, stay, me, seat.peer, epoch))
        } catch (e: Exception) {
            engine.log("e2ee: key for ${seat.peer} not wrapped: ${e.localizedDescription}")
            return
        }
        engine.sendSignal(seat.peer, mapOf("kind" to "e2ee_key", "epoch" to epoch, "key" to wrapped))
    }

    private fun gotKey(from: String, d: Map<String, Any?>) {
        val epoch = (d["epoch"] as? Number)?.toLong() ?: return
        val wrapped = str(d, "key") ?: return
        if (epoch < 0 || epoch > E2EECrypto.maxEpoch) return
        val seat = seats[from]
        if (seat?.epk == null || seat.trust !is PeerTrust.verified) {
            pending = pending + PendingKey(from, epoch, wrapped)
            return
        }
        open(seat, epoch, wrapped)
    }

    private fun open(seat: Seat, epoch: Long, wrapped: String) {
        val epk = seat.epk ?: return
        val mine = ephemeral?.private ?: return
        val key = try {
            E2EECrypto.unwrap(wrapped, mine, epk, E2EECrypto.wrapInfo(room, stay, seat.peer, me, epoch))
        } catch (e: Exception) {
            engine?.log("e2ee: key from ${seat.peer} did not open: ${e.localizedDescription}")
            return
        }
        hold(HeldKey(seat.peer, epoch, key))
        keyProvider?.setKey(key, participant(seat.peer), index(epoch))
        changed()
    }

    /** Keeps a seat's newest four epochs. */
    private fun hold(k: HeldKey) {
        val theirs = (held.filter { it.peer == k.peer && it.epoch != k.epoch } + k)
            .sortedWith(CallE2EEHoldComparator()).takeLast(4)
        held = held.filter { it.peer != k.peer } + theirs
    }

    /** After a departure: a fresh sender key in a new epoch, sent to every verified seat. */
    private suspend fun rekey() {
        if (!_active.value || myKey == null || epoch >= E2EECrypto.maxEpoch) return
        val key = E2EECrypto.randomKey()
        epoch += 1
        myKey = key
        hold(HeldKey(me, epoch, key))
        for (seat in seats.values.toList()) if (seat.trust is PeerTrust.verified) sendKey(seat)
        keyProvider?.setKey(key, participant(me), index(epoch))
        keyProvider?.setCurrentKeyIndex(index(epoch))
    }

    private fun keyOf(peer: String, epoch: Long): ByteArray? =
        held.firstOrNull { it.peer == peer && it.epoch == epoch }?.key

    /** The frame-key slot of an epoch in the provider's key ring of 16. */
    private fun index(epoch: Long): Int = (epoch % 16).toInt()

    private fun participant(peer: String): String = SfuIdentity.participant(peer, principal(peer), format)

    private fun changed() {
        _trust.value += 1
        onMediaChange?.invoke()
    }

    // MARK: - What the call asks

    /** Whether a mesh offer or answer from [from] is bound to its certificate. Without required
     *  encryption every peer passes; a guest passes by its standing. */
    fun checkFp(from: String, sdp: String, sig: String?): Boolean {
        if (!_active.value) return true
        val seat = seats[from] ?: return false
        val trust = seat.trust
        if (trust is PeerTrust.guest) return trust.counts || trust.meshWithWarning(BrowserTrust.setting)
        val cert = seat.cert ?: return false
        if (sig == null || trust !is PeerTrust.verified) return false
        return E2EECrypto.verify(sig, E2EECrypto.dtlsBytes(room, from, me, sdp), cert)
    }

    /** My signature over the DTLS fingerprints of an SDP going to [to]; null without required
     *  encryption. */
    fun fpSig(to: String, sdp: String): String? {
        if (!_active.value) return null
        val id = identity ?: return null
        return try {
            E2EECrypto.sign(E2EECrypto.dtlsBytes(room, me, to, sdp), id)
        } catch (e: MeetError) {
            engine?.log("e2ee: offer not signed: ${e.localizedDescription}")
            null
        }
    }

    /** My caption sealed under my sender key (lme3); null when the call does not require it. */
    fun sealCaption(text: String, cseq: Int): String? {
        if (!_active.value) return null
        val key = myKey ?: return null
        return CaptionV3.seal(text, key, room, stay, me, me, myPrincipal, epoch, cseq.toLong())
    }

    /** Opens a sealed caption of [from], written by [by] when someone captioned for them. */
    fun openCaption(from: String, by: String, text: String): String {
        val captioner = by.ifEmpty { from }
        if (text.startsWith("lme3:")) {
            val parsed = CaptionV3.parse(text) ?: return E2EEWords.captionUnreadable
            val key = keyOf(captioner, parsed.epoch) ?: return E2EEWords.captionUnreadable
            return CaptionV3.open(text, key, room, stay, captioner, from, principal(from)) ?: E2EEWords.captionUnreadable
        }
        val sealed = E2EECrypto.parseCaption(text) ?: return E2EEWords.captionUnreadable
        val key = keyOf(captioner, sealed.epoch) ?: return E2EEWords.captionUnreadable
        return E2EECrypto.openCaption(sealed.sealed, key, room, stay, captioner, sealed.epoch, sealed.seq)
            ?: E2EEWords.captionUnreadable
    }

    /** Whether I may send media to the large call: only under its frame encryption. */
    val canPublish: Boolean
        get() = _active.value && myKey != null && keyProvider != null

    /** The seat behind a large-call participant identity. */
    fun sfuPeer(identity: String): String? = SfuIdentity.peer(identity) { principal(it) }

    fun principal(peer: String): String = if (peer == me) myPrincipal else seats[peer]?.principal ?: ""

    /** Whether a participant's media may play: trusted, and, when encryption is required, its
     *  key is here. */
    fun mediaAllowed(identity: String): Boolean {
        val peer = sfuPeer(identity) ?: return false
        val seat = seats[peer] ?: return false
        if (seat.trust?.counts != true) return false
        return !_active.value || held.any { it.peer == peer }
    }

    fun verifiedMember(identity: String): Boolean {
        val peer = sfuPeer(identity) ?: return false
        return seats[peer]?.trust is PeerTrust.verified
    }

    /** Whether everyone else in the call reads the encrypted chat; with nobody else, true. */
    val everyoneInChat: Boolean
        get() = seats.values.all { it.trust?.inChat == true }

    fun chatMembers(): List<CertInfoLite> = seats.values.mapNotNull { (it.trust as? PeerTrust.verified)?.lite }

    /** The chat key bundles of the guests who read the chat, from their roster rows. */
    fun chatGuestBundles(): List<ChatGuestBundle> =
        seats.values.filter { it.trust is PeerTrust.guest && it.trust?.inChat == true }
            .mapNotNull { ChatGuestBundle.from(it.row["bundle"]) }

    /** The rules a guest brings, from its roster row; null for anyone without rules. */
    fun guestRules(principal: String): GuestRules? {
        val row = seats.values.firstOrNull { it.principal == principal.lowercase() }?.row ?: return null
        return row["rules"]?.let { GuestRules(it) }
    }

    fun guestName(principal: String): String =
        seats.values.firstOrNull { it.principal == principal.lowercase() }?.name?.ifEmpty { null } ?: "Guest"

    companion object {
        val shared: CallE2EE by lazy { CallE2EE() }
    }
}
