/*
 * Declares what docs code needs from a chat: opening documents, relay access, sealing payloads,
 * member and admin lookups, display names, opening URLs and uploading files. An implementation is
 * reached through the process-wide provider, which is read again on every access to current, so
 * callers see whichever chat the provider returns at that moment.
 */
package com.selbelor.meet.docs

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.RelayClient
import java.io.File
import java.security.NoSuchAlgorithmException

interface DocsChat {
    fun openDocument(row: Map<String, Any?>, key: ChatConvKey): DocsOpenedRow
    fun relay(): Pair<RelayClient, String>
    val me: String
    val myDevice: String

    @Throws(MeetError.Message::class)
    suspend fun seal(kind: com.selbelor.meet.chate2ee.ChatKind, payload: com.selbelor.meet.chate2ee.CJSON, key: ChatConvKey, ref: String): DocsSealed

    fun cid(key: ChatConvKey): String?
    fun channelCreatedBy(channel: String): String?
    fun members(key: ChatConvKey): List<String>
    fun logMembers(key: ChatConvKey): Set<String>?
    fun logAdmins(key: ChatConvKey): Set<String>?

    @Throws(MeetError.Message::class)
    fun mustEncrypt(key: ChatConvKey): Boolean

    fun displayName(principal: String): String

    fun sendVerdictSentence(key: ChatConvKey): String?

    fun openURL(url: String): Boolean

    @Throws(MeetError.Message::class, NoSuchAlgorithmException::class)
    suspend fun uploadFile(file: File, name: String, size: Int, type: String, key: ChatConvKey): com.selbelor.meet.chate2ee.CJSON?

    companion object {
        // Supplies the current chat, if any.
        @Volatile var provider: (() -> DocsChat?)? = null
        // Gives null both when no provider is set and when the provider itself returns null.
        val current: DocsChat? get() = provider?.invoke()
    }
}
