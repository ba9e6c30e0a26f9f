/*
 * Adapts the docs layer's DocsChat interface onto a ChatStore and its E2EE service, mostly by
 * forwarding each call straight to the store. Only a few members add logic: sealing picks a
 * channel record by the key's scope, opened documents have their mark reduced to a verified flag,
 * and uploads convert their arguments to the store's form.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EEMark
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.docs.DocsChat
import com.selbelor.meet.docs.DocsOpenedRow
import com.selbelor.meet.docs.DocsSealed
import java.io.File

/**
 * ChatStore-backed [DocsChat]. Everything resolves against the chat store
 * and its E2EE service.
 */
class ChatDocsChat(
    private val store: ChatStore,
) : DocsChat {

    override val me: String get() = store.me

    override val myDevice: String get() = store.e2ee.myDevice

    override fun relay(): Pair<RelayClient, String> = store.relay()

    override fun mustEncrypt(key: ChatConvKey): Boolean = store.mustEncrypt(key)

    override suspend fun seal(
        kind: ChatKind,
        payload: CJSON,
        key: ChatConvKey,
        ref: String,
    ): DocsSealed {
        // A channel record is looked up only for channel-scoped keys; every other scope passes
        // null, and an unknown channel target also yields null.
        val channel = if (key.scope == ChatConvKey.Scope.channel) {
            store.channels[key.target]
        } else {
            null
        }
        val result = store.e2ee.seal(
            kind = kind,
            payload = payload,
            key = key,
            channel = channel,
            ref = ref,
        )
        return DocsSealed(mid = result.mid, enc = result.enc)
    }

    override fun members(key: ChatConvKey): List<String> = store.members(key)

    override fun displayName(principal: String): String = store.displayName(principal)

    override fun cid(key: ChatConvKey): String? = store.e2ee.cid(key)

    /**
     * Returns null when the E2EE service has no log state for the key.
     */
    override fun logAdmins(key: ChatConvKey): Set<String>? =
        store.e2ee.logState(key)?.admins

    override fun logMembers(key: ChatConvKey): Set<String>? =
        store.e2ee.logState(key)?.members

    override fun channelCreatedBy(channel: String): String? =
        store.channels[channel]?.createdBy

    override fun sendVerdictSentence(key: ChatConvKey): String? =
        store.e2ee.sendVerdict(key).sentence

    override fun openDocument(row: Map<String, Any?>, key: ChatConvKey): DocsOpenedRow {
        val opened = store.e2ee.openDocument(row, key)
        // Verified is true only when the mark equals ChatE2EEMark.verified; any other mark becomes
        // false.
        return DocsOpenedRow(
            verified = opened.mark == ChatE2EEMark.verified,
            env = opened.env,
            payload = opened.payload,
        )
    }

    /**
     * Size is widened to Long, and an empty string plus two nulls fill the store's remaining
     * parameters; returns null when the upload result carries no descriptor.
     */
    override suspend fun uploadFile(
        file: File,
        name: String,
        size: Int,
        type: String,
        key: ChatConvKey,
    ): CJSON? =
        store.uploadFile(file, name, size.toLong(), type, key, "", null, null).descriptor?.json

    override fun openURL(url: String): Boolean =
        store.openURL(url)
}
