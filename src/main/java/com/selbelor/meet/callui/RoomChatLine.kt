package com.selbelor.meet.callui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.call.ChatLine
import com.selbelor.meet.captions.CaptionTranslator
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.ChatE2EEWords
import com.selbelor.meet.core.ChatPoll
import com.selbelor.meet.core.localizedDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The pieces of one line in the room chat sheet: the row itself (drawn by RoomChatItemContent),
 * its long-press menu, the reaction chips' toggle and the notice over the list.
 */

/**
 * One chat line of the room chat sheet. The line is drawn by [RoomChatItemContent]; under it a
 * small React button opens the emoji palette, with Copy beside it. Failures of the row's own
 * actions are handed to [onError].
 */
@Composable
internal fun LazyItemScope.ChatLineItem(
    line: ChatLine,
    myEmail: String,
    stage: CallStage,
    captions: CaptionTranslator,
    missed: Boolean,
    poll: ChatPoll?,
    reactionsOpen: Boolean,
    onReactionsOpen: (Boolean) -> Unit,
    onCopy: () -> Unit,
    onReact: (String) -> Unit,
    onError: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val missedIDs = rememberUpdatedState(if (missed) setOf(line.id) else emptySet())
    val polls = rememberUpdatedState(if (poll != null) mapOf(line.id to poll) else emptyMap())
    val error = remember { mutableStateOf<String?>(null) }
    // The row reports into its own state; each report is passed on once and cleared.
    LaunchedEffect(error.value) {
        error.value?.let { onError(it); error.value = null }
    }
    Column {
        RoomChatItemContent(listOf(line), myEmail, stage, captions, missedIDs, polls, scope, CallEngine.shared, clipboard, error)(this@ChatLineItem, 0)
        // System and caption lines take no reactions.
        if (line.kind != "system" && line.kind != "caption") {
            if (reactionsOpen) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    for (emoji in RoomChatView.palette) {
                        TextButton(onClick = { onReactionsOpen(false); onReact(emoji) }) { Text(emoji) }
                    }
                    TextButton(onClick = { onReactionsOpen(false); onCopy() }) { Text("Copy") }
                }
            } else {
                TextButton(onClick = { onReactionsOpen(true) }, modifier = Modifier.size(width = 64.dp, height = 28.dp)) {
                    Text("React", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** The notice over the room chat: whether what is written here is end-to-end encrypted. */
@Composable
internal fun E2EEChatNotice() {
    val encrypted = ChatE2EEService.shared.roomEncrypted
    Row(
        Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (encrypted) Icons.Filled.Lock else Icons.Filled.LockOpen,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (encrypted) callGreen else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            if (encrypted) ChatE2EEWords.encrypted
            else "Not end-to-end encrypted: someone in this call is not in the encrypted chat",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Opens a chat line's menu (the bubble's long press). */
internal class MenuOpener(private val open: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { open.value = true }
}

/** Closes a chat line's menu. */
internal class MenuDismisser(private val open: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { open.value = false }
}

/** The bubble's plain tap, which does nothing; only the long press acts. */
internal object NoOpClick : () -> Unit {
    override fun invoke() {}
}

/**
 * Adds or takes back my [emoji] on [line]; the engine sends it as a toggle. A failure is left in
 * [error].
 */
internal class ReactionToggle(
    private val line: ChatLine,
    private val emoji: String,
    private val scope: CoroutineScope,
    private val engine: CallEngine,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                engine.react(line.id, emoji)
            } catch (e: Exception) {
                error.value = e.localizedDescription
            }
        }
    }
}

/** The long-press menu of a chat line: copy its text, or react with one of the palette's emoji. */
@Composable
internal fun RoomChatMenuContent(
    scope: CoroutineScope,
    engine: CallEngine,
    line: ChatLine,
    clipboard: ClipboardManager,
    menuOpen: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    DropdownMenuItem(
        text = ComposableSingletonsRoomChatView.copyText,
        onClick = {
            menuOpen.value = false
            clipboard.setText(AnnotatedString(line.text))
        },
    )
    for (emoji in RoomChatView.palette) {
        DropdownMenuItem(
            text = { Text(emoji) },
            onClick = {
                menuOpen.value = false
                ReactionToggle(line, emoji, scope, engine, error)()
            },
        )
    }
}

/**
 * Takes a poll card's changed poll (after a vote, say) into the stage's polls, so every view of
 * the poll in [line] shows it.
 */
internal class PollVoteHandler(private val stage: CallStage, private val line: ChatLine) : (ChatPoll) -> Unit {
    override fun invoke(poll: ChatPoll) {
        stage.pollCreated(poll)
    }
}
