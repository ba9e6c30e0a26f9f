/*
 * Stand-in for the ElevenLabs text-to-speech API, for the tests (not part of the app). It listens on 127.0.0.1
 * only, over HTTPS with a certificate for "localhost" from [stubs.PublicTrust], as a public site is certified, and
 * answers the two calls captions.CaptionService makes, each with the account's key in the xi-api-key header (a
 * wrong key is answered 401 {detail:{status, message}}):
 *
 * - GET /v1/voices: {voices:[{voice_id, name, category}]}, the account's voices.
 * - POST /v1/text-to-speech/<voice_id> {text, model_id, voice_settings?:{speed}}: the text read as audio, a WAV
 *   (16 kHz, 16-bit mono) of the voice's tone, 70 ms a character at speed 1, shorter when faster; an unknown voice
 *   is answered 404, an empty text 400.
 *
 * Point the app at a stand-in with Defaults.standard[CaptionService.elevenStandInKey] = standIn.url and give it
 * [key] through ElevenLabsKey.save. Start one with StandInElevenLabs() and stop it with close().
 */
package stubs.elevenlabs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.PublicTrust

class StandInElevenLabs(val key: String = "stand-in-eleven-key") : PublicTrust.Site("stand-in-elevenlabs") {
    /** One voice of the account: its id, name and the pitch (Hz) it reads in. */
    class Voice(val id: String, val name: String, val hz: Int)

    val voices = listOf(Voice("v-aria", "Aria", 220), Voice("v-bram", "Bram", 130), Voice("v-cleo", "Cleo", 330))

    /** [text] read by [voice] at [speed]: a WAV of the voice's tone, as long as the text takes to say. */
    fun speech(text: String, voice: Voice, speed: Double): ByteArray {
        val rate = 16_000
        val samples = (text.length * 0.07 / speed * rate).roundToInt()
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) pcm.putShort((8000 * sin(2 * PI * voice.hz * i / rate)).toInt().toShort())
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        return ByteArrayOutputStream().apply { write(head.array()); write(pcm.array()) }.toByteArray()
    }

    private fun error(status: Int, code: String, message: String) = Triple(status, "application/json",
        JsonObject(mapOf("detail" to JsonObject(mapOf("status" to JsonPrimitive(code), "message" to JsonPrimitive(message))))).toString().toByteArray())

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val route = "${ex.requestMethod} ${path.substringBeforeLast('/')}/"
        val (status, type, body) = when {
            ex.requestHeaders.getFirst("xi-api-key") != key -> error(401, "invalid_api_key", "Invalid API key")
            "${ex.requestMethod} $path" == "GET /v1/voices" -> Triple(200, "application/json", JsonObject(mapOf("voices" to JsonArray(voices.map {
                JsonObject(mapOf("voice_id" to JsonPrimitive(it.id), "name" to JsonPrimitive(it.name), "category" to JsonPrimitive("premade")))
            }))).toString().toByteArray())
            route == "POST /v1/text-to-speech/" -> {
                val voice = voices.firstOrNull { it.id == path.substringAfterLast('/') }
                val b = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
                val text = b?.get("text")?.jsonPrimitive?.content ?: ""
                val speed = (b?.get("voice_settings") as? JsonObject)?.get("speed")?.jsonPrimitive?.doubleOrNull ?: 1.0
                when {
                    voice == null -> error(404, "voice_not_found", "A voice with that id was not found.")
                    text.isBlank() -> error(400, "invalid_text", "The text is empty.")
                    else -> Triple(200, "audio/wav", speech(text, voice, speed))
                }
            }
            else -> error(404, "not_found", "Not found")
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

}
