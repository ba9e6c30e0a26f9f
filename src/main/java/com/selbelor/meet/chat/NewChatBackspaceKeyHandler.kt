/*
 * Key handler that edits the recipient list held in shared mutable state and returns true only
 * when it changed that list, so the event counts as handled.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class NewChatBackspaceKeyHandler(
    private val queryDelegate: MutableState<String>,
    private val toDelegate: MutableState<List<String>>,
) : (KeyEvent) -> Boolean {

    // Backspace in an empty query removes the last recipient.
    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown qualifies, so one press removes one recipient instead of also acting on the
        // matching KeyUp.
        return if (e.type == KeyEventType.KeyDown &&
            e.key == Key.Backspace &&
            queryDelegate.value.isEmpty() &&
            toDelegate.value.isNotEmpty()
        ) {
            // dropLast builds a new list that is assigned back, so the state updates: [a, b, c]
            // becomes [a, b].
            toDelegate.value = toDelegate.value.dropLast(1); true
        } else false
    }
}
