/*
 * Draws the grid cell at an index of a plain emoji list. The string itself is the token and is
 * drawn at size 28 with the pick and dismiss callbacks.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class ChatEmojiPickerStringItem(
    private val items: List<String>,
    private val pick: (String) -> Unit,
    private val dismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        ChatEmojiPickerCell(
            token = items[index],
            size = 28,
            pick = pick,
            dismiss = dismiss,
        )
    }
}
