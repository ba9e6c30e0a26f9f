/*
 * Adapts a per-emoji span function into the index-based span callback of a lazy grid.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ChatEmojiPickerEmojiSpans(
    private val span: (LazyGridItemSpanScope, ChatCustomEmoji) -> GridItemSpan,
    private val items: List<ChatCustomEmoji>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Looks up the emoji at the index and forwards the grid's span scope unchanged.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
