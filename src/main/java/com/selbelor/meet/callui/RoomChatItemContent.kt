/*
 * Draws one row of a call's chat list, chosen by position, in one of three forms: a centred system
 * notice, a spoken caption with its translation, or a participant message. A participant message
 * shows as a poll card when a poll is stored under its id and the stage supplies a poll context;
 * otherwise it shows as a text bubble with a long-press menu and reaction chips. Missed-caption
 * ids and polls are Compose `State` values, so reading them here makes the row redraw when they
 * change. Click and menu actions go to small remembered handler objects, and the menu and reaction
 * handlers share the `error` state for reporting failures.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbelor.meet.lucidAccent
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.call.ChatLine
import com.selbelor.meet.call.MeetingsCallEngine
import com.selbelor.meet.captions.CaptionTranslator
import com.selbelor.meet.chat.ChatPollCard
import com.selbelor.meet.core.ChatPoll
import kotlinx.coroutines.CoroutineScope

/**
 * Built once for the whole list and called for each visible index, so every constructor value is
 * shared by all rows; `error` is shared with the menu content and the reaction toggles.
 */
internal class RoomChatItemContent(
    private val items: List<ChatLine>,
    private val me: String,
    private val stage: CallStage,
    private val captionTranslator: CaptionTranslator,
    private val missedIDs: State<Set<String>>,
    private val polls: State<Map<String, ChatPoll>>,
    private val scope: CoroutineScope,
    private val engine: CallEngine,
    private val clipboard: ClipboardManager,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope1: LazyItemScope, index: Int) {
        val line = items[index]
        // Only "system" and "caption" get special layouts; any other kind, including an empty or
        // unknown string, is drawn as a participant message.
        when (line.kind) {
            "system" -> Text(
                line.text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            "caption" -> Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "${line.name} said",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Reading `.value` here subscribes the row to the missed set, so the orange
                    // "missed" badge appears or disappears as ids are added to or removed from it.
                    if (missedIDs.value.contains(line.id)) {
                        Text(
                            "missed",
                            modifier = Modifier
                                .background(Color(0xFFFF9500).copy(alpha = 0.8f), RoundedCornerShape(50))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        )
                    }
                }
                // A null result means there is no translation yet, so the row shows
                // "Translating..." in the muted colour and switches to normal text colour once a
                // string arrives.
                val tr = captionTranslator.text(MeetingsCallEngine.Line(line))
                Text(
                    tr ?: "Translating...",
                    color = if (tr != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontStyle = FontStyle.Italic,
                )
            }
            else -> {
                // The `isNotEmpty` guard matters when no identity is known. Without it, an empty
                // `me` would match any line whose principal is also empty and label it "You".
                val mine = line.principal == me && me.isNotEmpty()
                val lPoll = polls.value[line.id]
                // `pollContext()` is only asked for when this line has a poll. If it returns null,
                // the line falls back to the ordinary bubble showing `line.text`.
                val ctx = if (lPoll != null) stage.pollContext() else null
                if (lPoll != null && ctx != null) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(if (mine) "You" else line.name, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                            Text(
                                RoomChatView.time(line.ts),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Keying `remember` on `stage` and `line` builds a new vote handler
                        // whenever either one changes, so a vote is never sent with a stale line
                        // or stage.
                        ChatPollCard(poll = lPoll, context = ctx, onSubmit = remember(stage, line) { PollVoteHandler(stage, line) })
                    }
                } else {
                    // One open/closed flag per row. `MenuOpener` sets it, while `MenuDismisser`
                    // and the menu content are given the same state object to close the menu.
                    val menuOpen = remember { mutableStateOf(false) }
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(if (mine) "You" else line.name, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                            Text(
                                RoomChatView.time(line.ts),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Wrapping the bubble and the `DropdownMenu` in one `Box` anchors the menu
                        // to the bubble's top-left corner.
                        Box(contentAlignment = Alignment.TopStart) {
                            // The bubble uses the accent colour at 0.3 alpha for the user's own
                            // lines and gray at 0.2 for everyone else's. A long press opens the
                            // menu, and a plain tap goes to `NoOpClick`.
                            Text(
                                line.text,
                                modifier = Modifier
                                    .background(
                                        (if (mine) lucidAccent else Color.Gray).copy(alpha = if (mine) 0.3f else 0.2f),
                                        RoundedCornerShape(12.dp),
                                    )
                                    .combinedClickable(
                                        onLongClick = remember { MenuOpener(menuOpen) },
                                        onClick = remember { NoOpClick },
                                    )
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                            )
                            DropdownMenu(
                                expanded = menuOpen.value,
                                onDismissRequest = remember { MenuDismisser(menuOpen) },
                            ) {
                                // The menu content receives the shared scope, engine and clipboard
                                // along with this line, so its actions work on this message and
                                // can write failures into `error`.
                                RoomChatMenuContent(scope, engine, line, clipboard, menuOpen, error)
                            }
                        }
                        // The chip row is left out entirely when no one has reacted, so it adds no
                        // spacing below the bubble.
                        if (line.reactions.isNotEmpty()) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Sorting the keys fixes the chip order whatever the map's
                                // iteration order is. For example, keys are ordered by their
                                // UTF-16 characters, so an emoji with a lower code unit always
                                // comes first.
                                for (emoji in line.reactions.keys.sorted()) {
                                    // A key that maps to null gives an empty list, so the chip
                                    // reads as the emoji followed by 0 instead of failing.
                                    val who = line.reactions[emoji] ?: emptyList()
                                    // The chip is highlighted (accent at 0.35 alpha instead of
                                    // gray at 0.2) when the user's own principal is among the
                                    // reactors.
                                    val mineMark = who.contains(me)
                                    Text(
                                        "$emoji ${who.size}",
                                        modifier = Modifier
                                            .background(
                                                (if (mineMark) lucidAccent else Color.Gray).copy(alpha = if (mineMark) 0.35f else 0.2f),
                                                RoundedCornerShape(50),
                                            )
                                            .clickable(
                                                onClick = remember(scope, engine, line, emoji) {
                                                    // The toggle is remembered per scope, engine, line
                                                    // and emoji, so each chip keeps its own handler
                                                    // until the line or its emoji changes; failures are
                                                    // reported through the shared `error` state.
                                                    ReactionToggle(line, emoji, scope, engine, error)
                                                },
                                            )
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
