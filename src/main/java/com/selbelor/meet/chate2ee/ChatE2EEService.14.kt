package com.selbelor.meet.chate2ee

import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.getLocalizedDescription
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException

// This file shows part 14 of 18 of the ChatE2EEService class. This part covers file encryption,
// chunked reading, the reader lists and banners, send verdicts, and keeping the archive current.
// Members used here and declared in other parts:
//   private fun log(line: String)
//   private fun relayOrNull(): Pair<RelayClient, String>?
//   private fun sign(data: ByteArray): String
//   private fun getNowMs(): Long
//   private fun bundle(principal: String, device: String, extra: String? = null): ChatBundle?
//   fun isEncrypted(key: ChatConvKey, channel: ChatChannel? = null): Boolean
//   fun logState(key: ChatConvKey): ChatLogState?
//   companion object
class ChatE2EEService {
    private var managed: ManagedSettings = ManagedSettings { null }
    private var me: String = ""
    private var myDevice: String = ""
    private val expiredDevices = HashSet<String>()
    private val archiveTries = HashSet<String>()

    fun encryptFile(source: File, name: String, mime: String): ChatEncryptedFile {
        val fileID = ChatE2EE.hex(ChatE2EE.randomBytes(16))
        val key = ChatE2EE.randomBytes(32)
        val cacheRoot = ChatDataInit.context?.cacheDir
            ?: File(System.getProperty("java.io.tmpdir") ?: ".")
        // The sealed output goes to the app cache, or to the JVM temp directory when there is no
        // context.
        val out = File(cacheRoot, "enc-$fileID")
        val digest = MessageDigest.getInstance("SHA-256")
        var plainLen = 0L
        FileInputStream(source).use { input ->
            FileOutputStream(out).use { output ->
                var index = 0L
                var chunk = readChunk(input)
                while (true) {
                    // The next chunk is read before this one is sealed. Only a chunk shorter than
                    // 65536 bytes is final, so a 100000-byte file gives chunk 0 (65536) and a
                    // final chunk 1 (34464). A 131072-byte file gives two full chunks and then an
                    // empty final chunk 2. An empty file gives one empty final chunk 0.
                    val lookahead = if (chunk.size == 65536) readChunk(input) else ByteArray(0)
                    val final = chunk.size < 65536
                    digest.update(chunk)
                    plainLen += chunk.size
                    output.write(ChatFileCrypto.sealChunk(chunk, key, fileID, index, final))
                    if (final) break
                    index++
                    chunk = lookahead
                }
            }
        }
        // The length and SHA-256 describe the plaintext, not the sealed output.
        return ChatEncryptedFile(out, fileID, key, plainLen, ChatE2EE.hex(digest.digest()))
    }

    /**
     * Fills a 65536-byte buffer across as many reads as the stream needs. A result shorter than
     * 65536 bytes therefore means the end of the stream was reached.
     */
    private fun readChunk(input: InputStream): ByteArray {
        val chunk = ByteArray(65536)
        var filled = 0
        while (filled < chunk.size) {
            val read = input.read(chunk, filled, chunk.size - filled)
            if (read < 0) break
            filled += read
        }
        return if (filled == chunk.size) chunk else chunk.copyOf(filled)
    }

    fun serviceReaders(key: ChatConvKey): List<ChatServiceReader> {
        val book = OrgPolicyBook.shared
        val out = mutableListOf<ChatServiceReader>()
        if (key.scope == ChatConvKey.Scope.dm) {
            if (ChatMemberKind.of(key.target) == ChatMemberKind.app) {
                val other = key.target
                out.add(ChatServiceReader(other, ChatMemberKind.app, book.orgOfService(other), false))
            }
            for (policy in book.dmPolicies(me, key.target)) {
                val archive = policy.archive ?: continue
                out.add(ChatServiceReader(archive.principal, ChatMemberKind.archive, policy.org, false))
            }
            return out
        }
        val state = logState(key) ?: return out
        // Sorted so readers appear in a stable order.
        for (principal in state.serviceMembers.sorted()) {
            out.add(ChatServiceReader(principal, ChatMemberKind.of(principal), book.orgOfService(principal), false))
        }
        for (principal in state.linked.sorted()) {
            out.add(
                ChatServiceReader(
                    principal,
                    ChatMemberKind.app,
                    book.orgOfService(principal),
                    true,
                ),
            )
        }
        return out
    }

    fun readerInfo(key: ChatConvKey): List<ChatReaderInfo> {
        val book = OrgPolicyBook.shared
        val state = logState(key)
        return serviceReaders(key).map { reader ->
            val policy = book.inForce(reader.org).policy
            val app = policy?.app(reader.principal)
            val sinceMs = state?.serviceSince?.get(reader.principal) ?: 0L
            // serviceSince is in milliseconds; since is in seconds.
            var since = sinceMs / 1000.0
            // An archive with no recorded join time falls back to its policy's since value.
            if (reader.kind == ChatMemberKind.archive && since == 0.0) since = policy?.archive?.since ?: 0.0
            val host = if (reader.kind == ChatMemberKind.archive) {
                policy?.archive?.host ?: ""
            } else {
                app?.host ?: ""
            }
            ChatReaderInfo(
                principal = reader.principal,
                kind = reader.kind,
                name = if (reader.kind == ChatMemberKind.archive) {
                    "Archive"
                } else {
                    // Without a policy entry, the principal's part before "@" is shown.
                    app?.name ?: reader.principal.substringBefore("@")
                },
                orgLabel = book.label(reader.org),
                host = host,
                since = since,
                linked = reader.linked,
            )
        }
    }

    fun readersHeader(key: ChatConvKey): String? {
        // Linked apps are left out of the header and get their own banner instead.
        val names = readerInfo(key).filter { !it.linked }.map { it.display }
        return if (names.isEmpty()) null else ChatPC1Words.header(names)
    }

    fun readerBanners(key: ChatConvKey): List<String> {
        val out = mutableListOf<String>()
        for (reader in readerInfo(key)) {
            if (reader.kind == ChatMemberKind.archive) out.add(ChatPC1Words.archiveBanner(reader.orgLabel))
            if (reader.linked) out.add(ChatPC1Words.linkedBanner(reader.name, reader.orgLabel))
        }
        // The send verdict sentence is only shown for encrypted conversations.
        if (isEncrypted(key)) sendVerdict(key).sentence?.let(out::add)
        return out
    }

    fun conversationApps(key: ChatConvKey): List<ChatConversationApp> {
        val book = OrgPolicyBook.shared
        return serviceReaders(key).mapNotNull { reader ->
            if (reader.kind != ChatMemberKind.app) return@mapNotNull null
            val policy = book.inForce(reader.org).policy ?: return@mapNotNull null
            val app = policy.app(reader.principal) ?: return@mapNotNull null
            ChatConversationApp(
                principal = reader.principal,
                org = reader.org,
                orgLabel = policy.label,
                app = app,
                linked = reader.linked,
            )
        }
    }

    fun sendVerdict(key: ChatConvKey): ChatSendVerdict {
        val book = OrgPolicyBook.shared
        val input = ChatServiceGate.Input().apply {
            isDM = key.scope == ChatConvKey.Scope.dm
            readers = serviceReaders(key)
            own = book.own
            policies = book.inForceByOrg()
            setting = ChatServiceGate.setting(managed)
            archiveMembers = logState(key)?.archives?.keys?.toSet().orEmpty()
        }
        val archive = input.own?.archive
        if (archive != null) {
            // Records whether a bundle is known for our own archive device.
            input.ownArchiveBundle = bundle(archive.principal, archive.device) != null
            input.ownArchiveExpired = expiredDevices.contains(archive.device)
        }
        return ChatServiceGate.verdict(input)
    }

    /**
     * Adds the own org's archive to the conversation while its policy is in force and covers us,
     * or else removes a stored archive member whose policy covers no person here, or whose org
     * has pinned a newer policy without an archive. Each (cid, head seq, op, principal) is tried
     * only once; failures are logged, not thrown.
     */
    suspend fun keepArchiveCurrent(channel: ChatChannel, cid: String, state: ChatLogState) {
        // Bridgeable channels, and logs where we are not a member, are never changed here.
        if (channel.bridgeable || !state.members.contains(me)) return
        val book = OrgPolicyBook.shared
        val own = book.own
        val archive = own?.archive
        val planned: Triple<String, String, ByteArray?>? = if (
            own != null && !own.expired(Instant.now()) &&
            own.covers(me) && archive != null &&
            !state.members.contains(archive.principal)
        ) {
            Triple("archive", archive.principal, own.hash)
        } else {
            val people = state.members.filter { ChatMemberKind.of(it) == ChatMemberKind.person }
            state.archives.entries
                .sortedBy { it.key }
                .firstNotNullOfOrNull { (principal, hash) ->
                    val pinned = book.policy(hash) ?: return@firstNotNullOfOrNull null
                    // While the pinned policy still covers a person here, the archive is removed
                    // only if its org has pinned a higher seq without an archive, and that newer
                    // hash is cited.
                    val newest = if (people.any { pinned.covers(it) }) {
                        val now = book.pinned(pinned.org)
                        if (now == null || now.seq <= pinned.seq || now.archive != null) {
                            return@firstNotNullOfOrNull null
                        }
                        now.hash
                    } else {
                        // No person is covered any more, so the stored policy hash is cited as it
                        // is.
                        hash
                    }
                    Triple("unarchive", principal, newest)
                }
        }
        val (op, principal, policyHash) = planned ?: return
        // Returns when the own policy has no hash.
        if (policyHash == null || op.isEmpty()) return
        // One try per conversation, head seq, op and principal. Once the log head moves, a new try
        // is allowed.
        val key = "$cid|${state.head.seq}|$op|$principal"
        // The key is recorded before the relay lookup and signing. A missing relay, failed
        // signature or failed post is not retried until the head changes.
        if (!archiveTries.add(key)) return
        val (client, session) = relayOrNull() ?: return
        // Keeps entry timestamps from going below the log's last timestamp when the local clock
        // lags.
        val chainNow = maxOf(getNowMs(), state.lastTS)
        val entry = ChatLogEntry(
            seq = state.head.seq + 1,
            op = op,
            from = me,
            connID = myDevice,
            recipients = listOf(principal),
            ts = chainNow,
            prev = state.head.hash,
            policy = policyHash,
        )
        val sig = runCatching { sign(entry.signedBytes(cid)) }.getOrNull() ?: return
        // The signature covers signedBytes of the unsigned entry, so the signed entry is rebuilt
        // with the same fields plus sig.
        val signed = ChatLogEntry(
            seq = entry.seq,
            op = op,
            from = me,
            connID = myDevice,
            recipients = listOf(principal),
            ts = chainNow,
            prev = entry.prev,
            sig = sig,
            policy = policyHash,
        )
        try {
            client.post(
                "/v1/chat/log",
                mapOf(
                    "session" to session,
                    "cid" to cid,
                    "entry" to signed.dict,
                ),
            )
            log("chat-e2ee: wrote $op for $principal")
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops; other errors are only
            // logged.
            if (e is CancellationException) throw e
            log("chat-e2ee: $op not written: ${e.localizedDescription}")
        }
    }
}
