/*
 * Holds the protocol constants shared by phone and watch, namely paths, caps, state names and
 * user-facing texts, along with the JSON codec for their messages. encode turns a value into
 * key-sorted JSON bytes. decode returns null instead of throwing when the data is null, is not
 * valid UTF-8, or does not fit the serializer.
 */
package com.selbelor.meet.watch

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

object WatchWire {
    data class Status(val state: String, val words: String)

    const val version = 1
    const val key = "aw1"
    const val snapshotPath = "/aw1"
    const val requestPath = "/aw1/req"
    const val stateSignedOut = "signed-out"
    const val stateOn = "on"
    const val stateOff = "off"
    const val chatsMax = 20
    const val messagesMax = 20
    /**
     * Matches the upper bound stated in replyLength.
     */
    const val replyMax = 4000
    /**
     * 12 hours, which is 43200 seconds.
     */
    const val life: Long = 12 * 60 * 60
    const val phoneCapability = "lucid_meet_phone"
    const val watchCapability = "lucid_meet_watch"

    const val signedOut = "Sign in to Lucid on your phone."
    const val waiting = "Lucid on the watch is waiting for your organization's policy. Open Lucid on your phone."
    const val hiddenText = "Open Lucid on your phone to read this message."
    const val unreachable = "Your phone is not reachable."
    const val conversationGone = "That conversation is not on your phone anymore."
    const val update = "Update Lucid on your phone to use this watch app."
    const val refresh = "Open Lucid on your phone to refresh."
    const val noCallToAnswer = "There is no call to answer."
    const val notInCall = "You are not in a call."
    const val replyLength = "A reply is 1 to 4000 characters."

    val quickReplies = listOf("On my way.", "Running late.", "Can't talk now.", "Yes.", "No.")

    val statuses = listOf(
        Status("available", "Available"),
        Status("busy", "Busy"),
        Status("dnd", "Do not disturb"),
        Status("away", "Away"),
    )

    /**
     * An unknown state gives an empty string here, whereas build falls back to "available".
     */
    fun statusWords(state: String): String = statuses.firstOrNull { it.state == state }?.words ?: ""
    fun turnedOff(label: String): String = "$label has turned off Lucid on the watch."
    fun expired(label: String): String = "$label's policy has expired, so Lucid on the watch is off until it is renewed."

    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        // Lets decoding skip fields this side does not know about instead of failing.
        ignoreUnknownKeys = true
        // Writes properties even when they hold their default values, so the encoded output always
        // includes them.
        encodeDefaults = true
        // Omits null properties when encoding and reads missing nullable properties as null when
        // decoding.
        explicitNulls = false
    }

    fun <T> encode(serializer: KSerializer<T>, value: T): ByteArray {
        // Because the keys are sorted, equal values always encode to identical bytes whatever
        // order the serializer emits properties in.
        val tree = sorted(json.encodeToJsonElement(serializer, value))
        return tree.toString().encodeToByteArray()
    }

    /**
     * The reified form looks up the serializer from the type argument, so callers can write
     * encode(value).
     */
    inline fun <reified T> encode(value: T): ByteArray = encode(serializer<T>(), value)

    fun <T> decode(serializer: KSerializer<T>, data: ByteArray?): T? {
        if (data == null) return null
        return try {
            // throwOnInvalidSequence makes malformed UTF-8 throw, and the catch below turns that
            // into null, just as it does for bad JSON.
            json.decodeFromString(serializer, data.decodeToString(throwOnInvalidSequence = true))
        } catch (e: Exception) {
            null
        }
    }

    inline fun <reified T> decode(data: ByteArray?): T? = decode(serializer<T>(), data)

    // Orders object keys recursively so the encoded bytes are stable.
    private fun sorted(value: JsonElement): JsonElement =
        when (value) {
            is JsonObject -> JsonObject(value.entries.sortedBy { it.key }.associate { it.key to sorted(it.value) })
            is JsonArray -> JsonArray(value.map(::sorted))
            else -> value
        }
}
