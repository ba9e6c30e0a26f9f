package com.selbelor.meet.chat

/// The chat model's hooks toward the notification layer, without the model knowing that layer.
interface ChatNotifyHooks {
    /// Whether tapped notifications are waiting to be resolved.
    val tapPending: Boolean

    /// Open whatever tapped notifications are waiting for.
    suspend fun resolveTaps(chat: ChatStore)

    /// Notification-side sync trigger.
    fun synced()

    /// Wipe the notification cache.
    fun wipeCache()

    /// Whether notifications are off for the given members.
    fun membersOff(members: List<String>): Boolean

    /// Whether message previews are forced.
    fun previewsForced(): Boolean

    /// Runs after a chat sync.
    suspend fun afterSync(chat: ChatStore)

    /// Called when the app enters the background.
    fun didEnterBackground(chat: ChatStore)
}
