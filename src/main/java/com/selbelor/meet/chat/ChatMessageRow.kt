package com.selbelor.meet.chat

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Draws the menu and the confirm dialog and sheets for one message. Each popup's flag lives in
 * this row's composition and is lost when the row leaves it.
 */
@Composable
fun ChatMessageRow(
    message: ChatMessage,
    key: ChatConvKey,
    store: ChatStore,
    actions: ChatMessageActions,
    isMine: Boolean,
    canEdit: Boolean,
    isPinned: Boolean,
    deleteTitle: String,
) {
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showForward by remember { mutableStateOf(false) }
    var showRemind by remember { mutableStateOf(false) }
    var showEmoji by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    DropdownMenu(
        expanded = menuOpen,
        onDismissRequest = { menuOpen = false },
    ) {
        // These setters are remembered without keys. They only write to state holders that live as
        // long as the row, so the first instance stays valid.
        MessageMenu(
            message,
            key,
            isMine,
            canEdit,
            isPinned,
            actions,
            remember { { menuOpen = false } },
            remember { { showEmoji = true } },
            remember { { showForward = true } },
            remember { { showDeleteConfirm = true } },
            remember { { showRemind = true } },
        )
    }

    // The confirm handler is keyed on store, message and key, so it never deletes a message this
    // row showed before.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text(deleteTitle) },
            confirmButton = {
                TextButton(
                    onClick = remember(store, message, key) {
                        {
                            // The dialog closes at once. The delete runs in store.scope, so the
                            // click does not wait for it.
                            showDeleteConfirm = false
                            store.scope.launch { store.deleteMessage(message, key) }
                        }
                    },
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = remember { { showDeleteConfirm = false } }) { Text("Cancel") }
            },
        )
    }

    if (showForward) {
        ChatSheet(onDismiss = { showForward = false }) {
            ChatForwardSheet(message, key, remember { { showForward = false } })
        }
    }

    if (showRemind) {
        ChatSheet(onDismiss = { showRemind = false }) {
            val range = ChatTimeSheet.reminderRange()
            // Default reminder time: one hour from now.
            val initial = Instant.now().plusSeconds(3600L)
            ChatTimeSheet(
                "Remind me",
                "Remind me",
                range = range,
                initial = initial,
                onPick = remember(store, message, key) { { due: Instant -> store.remind(message, key, due) } },
                onDismiss = remember { { showRemind = false } },
            )
        }
    }

    if (showEmoji) {
        ChatSheet(onDismiss = { showEmoji = false }) {
            ChatEmojiPicker(
                onPick = remember(store, message, key) {
                    { e: String ->
                        store.scope.launch { store.react(message, key, e) }
                        // Without this the lambda would return the launched Job instead of Unit.
                        Unit
                    }
                },
                onDismiss = remember { { showEmoji = false } },
            )
        }
    }
}
