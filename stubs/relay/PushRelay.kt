package stubs.relay

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for push registration and the sealed pushes the app's messaging service receives.
 */
internal class PushRelay(private val relay: StandInRelay) : RelayPart {
    /** One device's registration: its FCM token, its seal public key (65-byte X9.63 P-256) and `sk`, and the person key the relay gave it. */
    class Device(val principal: String, val device: String, val token: String, val seal: ByteArray, val sk: String, val key: ByteArray)

    private val lock = Any()
    private val devices = LinkedHashMap<String, Device>()
    private val reads = HashMap<String, MutableMap<String, Double>>()
    private val random = SecureRandom()

    override fun answer(call: RelayCall): Map<String, Any?>? = when (call.route) {
        "POST /v1/push/register" -> register(call)
        "POST /v1/push/unregister" -> synchronized(lock) { devices.remove("${call.principal}|${call.device}"); mapOf("ok" to true) }
        "GET /v1/notify/reads" -> synchronized(lock) { mapOf("reads" to HashMap(reads[call.principal].orEmpty())) }
        else -> null
    }

    /** Stores the token and seal key; the person key stays the same across re-registrations of a person. */
    private fun register(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val token = call.body["token"] as? String ?: relay.refuse(400, "No token.")
        val seal = (call.body["seal"] as? String)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?.takeIf { it.size == 65 && it[0].toInt() == 4 } ?: relay.refuse(400, "No seal key.")
        val sk = call.body["sk"] as? String ?: relay.refuse(400, "No sk.")
        if (sk != hex(sha256(seal)).take(8)) relay.refuse(400, "The sk does not name the seal key.")
        val key = devices.values.firstOrNull { it.principal == call.principal }?.key ?: ByteArray(32).also(random::nextBytes)
        devices["${call.principal}|${call.device}"] = Device(call.principal, call.device, token, seal, sk, key)
        mapOf("key" to Base64.getEncoder().encodeToString(key), "voip" to true)
    }

    /** The registered devices of [principal]. */
    fun devicesOf(principal: String): List<Device> = synchronized(lock) { devices.values.filter { it.principal == principal } }

    /** Records that [principal] has read [conv] up to [ts] (epoch seconds, as chat times go), as `/v1/notify/reads` reports it. */
    fun markRead(principal: String, conv: String, ts: Double) = synchronized(lock) {
        reads.getOrPut(principal) { HashMap() }[conv] = ts
    }

    /**
     * The push sender: the FCM data map for each registered device of [principal], on rail [ch] (alert, voip,
     * background) with category [cat], its [inner] fields sealed to the device's seal key. `v`, `dev` and `ts`
     * are filled in unless [inner] names them, and `from`, `conv` and `id`, which every inner frame carries, are
     * empty unless named (a background push names none); `c` is the thread id of [inner]'s conv.
     */
    fun push(principal: String, ch: String, cat: String, inner: Map<String, Any?>, collapse: String? = null): List<Map<String, String>> =
        devicesOf(principal).map { d ->
            val fields = linkedMapOf<String, Any?>("v" to 1L, "dev" to d.device, "ts" to System.currentTimeMillis(),
                "from" to "", "conv" to "", "id" to "") + inner
            val s = Base64.getEncoder().encodeToString(seal(ch, d, canonical(fields)))
            val o = hex(hmac(d.key, lp("lucid-meet-push-origin-v1", ch, d.sk, s)).copyOf(16))
            buildMap {
                put("ch", ch); put("cat", cat); put("s", s); put("sk", d.sk); put("o", o)
                (inner["conv"] as? String)?.let { put("c", hex(hmac(d.key, it.toByteArray()).copyOf(16))) }
                collapse?.let { put("collapse", it) }
            }
        }

    /** eph(65) ‖ nonce(12) ‖ AES-256-GCM(plain ‖ 0x80 ‖ zeros to the rail's length), keyed by HKDF over ECDH with the device's seal key. */
    private fun seal(ch: String, d: Device, plain: ByteArray): ByteArray {
        val padded = ByteArray(if (ch == "alert") 2560 else 1024)
        plain.copyInto(padded); padded[plain.size] = 0x80.toByte()
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val eph = gen.generateKeyPair()
        val ephRaw = x963(eph.public as ECPublicKey)
        val theirs = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(
            ECPoint(BigInteger(1, d.seal.copyOfRange(1, 33)), BigInteger(1, d.seal.copyOfRange(33, 65))),
            (eph.public as ECPublicKey).params))
        val shared = KeyAgreement.getInstance("ECDH").run { init(eph.private); doPhase(theirs, true); generateSecret() }
        val info = lpBytes(listOf("lucid-meet-push-seal-v1".toByteArray(), ch.toByteArray(), d.device.toByteArray(), d.sk.toByteArray(), ephRaw, d.seal))
        val key = hmac(hmac(ByteArray(32), shared), info + byteArrayOf(1))
        val nonce = ByteArray(12).also(random::nextBytes)
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)); updateAAD(info); doFinal(padded)
        }
        return ephRaw + nonce + ct
    }

    private fun x963(pub: ECPublicKey): ByteArray {
        fun fixed(v: BigInteger) = v.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }
        return byteArrayOf(4) + fixed(pub.w.affineX) + fixed(pub.w.affineY)
    }

    /** Canonical JSON: object members sorted by key, no spaces; strings, integers, booleans and objects. */
    private fun canonical(v: Any?): ByteArray = ByteArrayOutputStream().also { write(v, it) }.toByteArray()

    private fun write(v: Any?, out: ByteArrayOutputStream) {
        when (v) {
            is Map<*, *> -> {
                out.write('{'.code)
                v.entries.filter { it.value != null }.sortedBy { it.key as String }.forEachIndexed { i, e ->
                    if (i > 0) out.write(','.code)
                    write(e.key, out); out.write(':'.code); write(e.value, out)
                }
                out.write('}'.code)
            }
            is List<*> -> { out.write('['.code); v.forEachIndexed { i, x -> if (i > 0) out.write(','.code); write(x, out) }; out.write(']'.code) }
            is String -> {
                out.write('"'.code)
                for (c in v) when {
                    c == '"' || c == '\\' -> out.write(("\\" + c).toByteArray())
                    c == '\n' -> out.write("\\n".toByteArray())
                    c < ' ' -> out.write("\\u%04x".format(c.code).toByteArray())
                    else -> out.write(c.toString().toByteArray())
                }
                out.write('"'.code)
            }
            is Number, is Boolean -> out.write(v.toString().toByteArray())
            else -> error("no canonical form for $v")
        }
    }

    private fun lp(vararg fields: String): ByteArray = lpBytes(fields.map { it.toByteArray() })

    private fun lpBytes(fields: List<ByteArray>): ByteArray =
        ByteBuffer.allocate(fields.sumOf { 4 + it.size }).apply { fields.forEach { putInt(it.size); put(it) } }.array()

    private fun hmac(key: ByteArray, msg: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(msg) }

    private fun sha256(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
