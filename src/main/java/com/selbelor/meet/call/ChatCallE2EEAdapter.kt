package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatCallE2EE

/**
 * Adapter from the call E2EE layer to the Chat module's narrow seam.
 */
internal object ChatCallE2EEAdapter : ChatCallE2EE {
    /**
     * Each call reads CallE2EE.shared, so results reflect its current state.
     */
    override fun chatGuestBundles(): List<ChatGuestBundle> = CallE2EE.shared.chatGuestBundles()

    override fun chatMembers(): List<CertInfoLite> = CallE2EE.shared.chatMembers()

    /**
     * Re-read on every access; nothing is cached.
     */
    override val everyoneInChat: Boolean
        get() = CallE2EE.shared.everyoneInChat
}
