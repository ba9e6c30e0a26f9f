/*
 * Draws the grid cell at an index of a custom emoji list. It passes the emoji's token to
 * ChatEmojiPickerCell at size 32, slightly larger than the 28 used for plain emoji cells.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class ChatEmojiPickerEmojiItem(
    private val items: List<ChatCustomEmoji>,
    private val pick: (String) -> Unit,
    private val dismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val emoji = items[index]
        ChatEmojiPickerCell(
            token = emoji.token,
            size = 32,
            pick = pick,
            dismiss = dismiss,
        )
    }
}
