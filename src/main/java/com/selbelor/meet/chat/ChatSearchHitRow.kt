/*
 * Wraps a hit's content in a MoreRow whose action focuses or opens that hit.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selbelor.meet.core.ChatSearchHit

@Composable
fun ChatSearchHitRow(chat: ChatStore, hit: ChatSearchHit) {
    // Keeps one action object until the store or hit changes.
    MoreRow(
        remember(chat, hit) { ChatSearchOpenAction(chat, hit) },
    ) {
        ChatSearchHitContent(hit, chat)
    }
}
