package com.selbelor.meet.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selbelor.meet.core.ChatSearchHit

internal class ChatSearchHitItem(
    private val items: List<ChatSearchHit>,
    private val chat: ChatStore,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws instead of showing a row.
        val hit = items[index]
        FormRowBox { ChatSearchHitRow(chat, hit) }
    }
}
