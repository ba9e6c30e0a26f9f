/*
 * Draws the search hit at the given index inside a FormRowBox; an index outside items throws.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selbelor.meet.core.ChatSearchHit

@Composable
fun LazyItemScope.ChatSearchItemAt(items: List<ChatSearchHit>, index: Int, chat: ChatStore) {
    val hit = items[index]
    FormRowBox {
        ChatSearchHitRow(chat, hit)
    }
}
