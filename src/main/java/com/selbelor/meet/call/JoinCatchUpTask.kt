/*
 * Loads key bundles for the roster, applies any catch-up map, then reopens sealed lines.
 */
package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EEService

internal suspend fun CallEngine.joinCatchUpTask(chat: ChatE2EEService, roster: Set<String>, catch: Map<String, Any?>?) {
    chat.loadBundles(roster.toList())
    catch?.let { chat.receiveCatchUp(it) }
    reopenSealedLines()
}
