/*
 * Supplies a call's chat membership: member certificate info, guest bundles and whether everyone
 * is in the chat.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.CertInfoLite
import com.selbelor.meet.call.ChatGuestBundle

interface ChatCallE2EE {
    val everyoneInChat: Boolean
    fun chatMembers(): List<CertInfoLite>
    fun chatGuestBundles(): List<ChatGuestBundle>
}
