package com.selbelor.meet.notify

import android.content.Context
import com.selbelor.meet.chat.ChatNotifyHooks
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.core.AppPushService
import com.selbelor.meet.core.NotifyTap
import java.time.Instant

/// `ChatNotifyHooks` implementation: the wiring point between the chat package and notify.
class NotifyChatHooks(private val context: Context) : ChatNotifyHooks {

    /// Runs after every sync: writes the cache, fetches the reads, clears read notifications and resolves pending taps.
    override suspend fun afterSync(chat: ChatStore) {
        // This one timestamp is handed to the cache writer for the whole sync.
        val now = Instant.now()
        /// Cache first, so a terminated app still has data.
        NotifyCacheWriter.afterSync(chat, now)
        /// Reads come from the relay client; without one nothing is fetched.
        val client = chat.model?.client
        // Without a client the reads are empty, so only deleted or gone messages can be cleared on
        // this pass.
        val reads = if (client == null) emptyMap() else NotifyRefresh.fetchReads(client)
        NotifyClearing.clear(reads, chat, NotifyClearing.deletedMids(chat))
        NotifyTap.resolve(chat)
    }

    /// Background transition: writes the cache snapshot, then schedules the next refresh.
    override fun didEnterBackground(chat: ChatStore) {
        // The snapshot is written before the refresh is scheduled.
        NotifyCacheWriter.write(chat)
        NotifyRefresh.schedule(context)
    }

    /// True while recorded taps are still waiting to be resolved.
    override val tapPending: Boolean
        get() = NotifyTap.pending.isNotEmpty()

    /// Resolves the waiting taps against this store.
    override suspend fun resolveTaps(chat: ChatStore) {
        NotifyTap.resolve(chat)
    }

    override fun synced() {
        AppPushService.shared.synced()
    }

    /// Decided by the cache writer from the current chat's model, if any.
    override fun previewsForced(): Boolean = NotifyCacheWriter.previewsForced(ChatStore.current?.model)

    override fun membersOff(members: List<String>): Boolean = NotifyCacheWriter.membersOff(members)

    override fun wipeCache() {
        NotifyCache.wipe()
    }
}
