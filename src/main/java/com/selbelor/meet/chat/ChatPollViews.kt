package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatPoll
import com.selbelor.meet.core.ChatPollOption
import com.selbelor.meet.core.localizedDescription
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/*
 * The poll card of a chat message or a call's room chat, and the composer that creates a poll.
 * Both work against a ChatPollContext: the relay's poll routes through its post, or its sealed
 * path where the conversation is end-to-end encrypted. The fixed texts and icons are the recorded
 * lambdas of ComposableSingletons$ChatPollViewsKt: a composable lambda that captures nothing,
 * written here, would make the compiler build that class a second time, so every other lambda in
 * this file captures something.
 */

private typealias PollTexts = `ComposableSingletons$ChatPollViewsKt`

private val cancelContent = PollTexts.cancelContent
private val changeVoteContent = PollTexts.changeVoteContent
private val pollOptionsIcon = PollTexts.pollOptionsIcon
private val resultsLabel = PollTexts.resultsLabel
private val clearVoteLabel = PollTexts.clearVoteLabel
private val closePollLabel = PollTexts.closePollLabel
private val askQuestionLabel = PollTexts.askQuestionLabel
private val optionLabel = PollTexts.optionLabel
private val removeOptionIcon = PollTexts.removeOptionIcon
private val addOptionContent = PollTexts.addOptionContent

/** The relay's poll routes; each body carries the context's fields besides its own. */
private const val pollCreatePath = "/v1/poll/create"
private const val pollVotePath = "/v1/poll/vote"
private const val pollClosePath = "/v1/poll/close"

/** The options picked on the card, read once for a vote. */
internal fun chatPollCardPicked(picked: MutableState<Set<String>>): Set<String> = picked.value

/**
 * Vote [choices] on the card's poll; an empty list takes this user's vote back. The relay answers
 * with the poll, which becomes the card's and goes to [onChange]; a sealed vote answers with none,
 * because the store folds it into the message itself. A failure shows on the card.
 */
internal suspend fun chatPollCardVote(
    context: ChatPollContext,
    onChange: (ChatPoll) -> Unit,
    busy: MutableState<Boolean>,
    current: MutableState<ChatPoll>,
    changing: MutableState<Boolean>,
    error: MutableState<String>,
    picked: MutableState<Set<String>>,
    choices: List<String>,
) {
    busy.value = true
    error.value = ""
    try {
        val body = mapOf<String, Any?>("id" to current.value.id, "choices" to choices)
        val reply = context.encrypted?.invoke("vote", body) ?: context.post(pollVotePath, context.fields + body)
        ChatPoll.from(reply["poll"])?.let { poll ->
            // An answer without `mine` is given the choices just sent.
            val next = if (poll.mine == null) poll.copy(mine = choices) else poll
            current.value = next
            onChange(next)
        }
        picked.value = choices.toSet()
        changing.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.localizedDescription
    } finally {
        busy.value = false
    }
}

/** Close the card's poll, so it takes no more votes; the answer is taken as in [chatPollCardVote]. */
internal suspend fun chatPollCardClose(
    context: ChatPollContext,
    onChange: (ChatPoll) -> Unit,
    current: MutableState<ChatPoll>,
    error: MutableState<String>,
    picked: MutableState<Set<String>>,
) {
    error.value = ""
    try {
        val body = mapOf<String, Any?>("id" to current.value.id)
        val reply = context.encrypted?.invoke("close", body) ?: context.post(pollClosePath, context.fields + body)
        ChatPoll.from(reply["poll"])?.let { poll ->
            val next = current.value.merge(poll)
            current.value = next
            onChange(next)
        }
        // A choice made but not sent is dropped: the card shows this user's vote as it stands.
        picked.value = current.value.mine.orEmpty().toSet()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.localizedDescription
    }
}

/**
 * Create the poll: the trimmed question and [cleanOptions], and whether several options may be
 * chosen and votes are anonymous (a sealed poll carries no anonymous mark). The answer goes to
 * [onCreated] and the composer is dismissed; a failure shows in the composer.
 */
internal suspend fun chatPollComposerCreate(
    context: ChatPollContext,
    cleanOptions: List<String>,
    onCreated: (Map<String, Any?>) -> Unit,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    question: MutableState<String>,
    multiple: MutableState<Boolean>,
    anonymous: MutableState<Boolean>,
    error: MutableState<String>,
) {
    busy.value = true
    error.value = ""
    try {
        val body = mapOf<String, Any?>(
            "question" to question.value.trim(),
            "options" to cleanOptions,
            "multiple" to multiple.value,
            "anonymous" to anonymous.value,
        )
        val reply = context.encrypted?.invoke("create", body) ?: context.post(pollCreatePath, context.fields + body)
        onCreated(reply)
        dismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.localizedDescription
    } finally {
        busy.value = false
    }
}

/**
 * A poll: its question, and either its options to choose from or its results. Results show once
 * this user voted, when the poll is closed, or when asked for from the menu; Change vote shows the
 * options again. The menu also clears this user's vote and, for the poll's author or an admin,
 * closes the poll. A changed poll goes to [onSubmit].
 */
@Composable
fun ChatPollCard(poll: ChatPoll, context: ChatPollContext, onSubmit: (ChatPoll) -> Unit) {
    val scope = rememberCoroutineScope()
    val current = remember(poll) { mutableStateOf(poll) }
    val picked = remember(poll) { mutableStateOf(poll.mine.orEmpty().toSet()) }
    val busy = remember { mutableStateOf(false) }
    val changing = remember(poll) { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    var peek by remember(poll) { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    val p = current.value
    val voted = !p.mine.isNullOrEmpty()
    val results = (p.isClosed || voted || peek) && !changing.value
    val canClose = !p.isClosed && (p.by == context.me || context.isAdmin)
    val canPeek = !p.isClosed && !voted && !changing.value
    val canClear = !p.isClosed && voted
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(p.question, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    Text(chatPollWords(p), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (canPeek || canClear || canClose) {
                    Box {
                        IconButton(onClick = { menu = true }, content = pollOptionsIcon)
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Results is a switch: asked again, the options show again.
                            if (canPeek) DropdownMenuItem(text = resultsLabel, onClick = { menu = false; peek = !peek })
                            if (canClear) {
                                DropdownMenuItem(
                                    text = clearVoteLabel,
                                    enabled = !busy.value,
                                    onClick = {
                                        menu = false
                                        scope.launch { chatPollCardVoteEmpty(context, onSubmit, busy, current, changing, error, picked) }
                                    },
                                )
                            }
                            if (canClose) {
                                DropdownMenuItem(
                                    text = closePollLabel,
                                    onClick = {
                                        menu = false
                                        scope.launch { chatPollCardCloseAction(context, onSubmit, current, error, picked) }
                                    },
                                )
                            }
                        }
                    }
                }
            }
            p.options.forEach { o ->
                if (results) ChatPollResult(p, o) else ChatPollChoice(p, o, picked)
            }
            if (error.value.isNotEmpty()) {
                Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            if (!results) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = { scope.launch { chatPollCardVoteSelected(context, onSubmit, busy, current, changing, error, picked) } },
                        enabled = picked.value.isNotEmpty() && !busy.value,
                    ) { Text(if (changing.value) "Update vote" else "Vote") }
                    if (changing.value) {
                        TextButton(
                            onClick = { changing.value = false; picked.value = p.mine.orEmpty().toSet() },
                            content = cancelContent,
                        )
                    }
                }
            } else if (voted && !p.isClosed) {
                TextButton(
                    onClick = { changing.value = true; picked.value = p.mine.orEmpty().toSet() },
                    enabled = !busy.value,
                    content = changeVoteContent,
                )
            }
        }
    }
}

/** Under the question: closed or how many may be chosen, anonymous, and the votes so far. */
private fun chatPollWords(p: ChatPoll): String = listOfNotNull(
    if (p.isClosed) "Closed" else if (p.multiple) "Choose one or more" else "Choose one",
    if (p.anonymous) "Anonymous" else null,
    if (p.total == 1L) "1 vote" else "${p.total} votes",
).joinToString(" · ")

/** One option to choose: a check box where several may be chosen, a radio button where one. */
@Composable
private fun ChatPollChoice(p: ChatPoll, o: ChatPollOption, picked: MutableState<Set<String>>) {
    val on = o.id in picked.value
    val toggle = {
        picked.value = when {
            !p.multiple -> setOf(o.id)
            on -> picked.value - o.id
            else -> picked.value + o.id
        }
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = toggle).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (p.multiple) Checkbox(checked = on, onCheckedChange = null) else RadioButton(selected = on, onClick = null)
        Text(o.text, Modifier.padding(start = 8.dp))
    }
}

/** One option's result: its text, its votes and its share of all votes; this user's choice is marked. */
@Composable
private fun ChatPollResult(p: ChatPoll, o: ChatPollOption) {
    val mine = o.id in p.mine.orEmpty()
    val share = if (p.total > 0) o.votes.toFloat() / p.total else 0f
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(o.text, Modifier.weight(1f), fontWeight = if (mine) FontWeight.SemiBold else FontWeight.Normal)
            if (mine) {
                Icon(Icons.Filled.CheckCircle, "Your choice", Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
            }
            Text("${o.votes}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LinearProgressIndicator(progress = { share }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Create a poll: a question and at least two options (options can be added and removed), whether
 * several may be chosen and, where the poll is not sealed, whether votes are anonymous. A created
 * poll the relay answers with goes to [onCreated]; a sealed poll is shown by the store itself.
 */
@Composable
fun ChatPollComposer(context: ChatPollContext, onCreated: (ChatPoll) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val question = rememberSaveable { mutableStateOf("") }
    val multiple = remember { mutableStateOf(false) }
    val anonymous = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    var options by remember { mutableStateOf(listOf(ChatPollComposer.DraftOption(), ChatPollComposer.DraftOption())) }
    val cleanOptions = options.map { it.text.trim() }.filter { it.isNotEmpty() }
    val ready = question.value.isNotBlank() && cleanOptions.size >= 2 && !busy.value
    val created: (Map<String, Any?>) -> Unit = { reply -> ChatPoll.from(reply["poll"])?.let(onCreated) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.fillMaxWidth()) {
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart), content = cancelContent)
            Text(
                "Create a poll",
                Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            TextButton(
                onClick = {
                    scope.launch {
                        chatPollComposerCreateAction(context, cleanOptions, created, onDismiss, busy, question, multiple, anonymous, error)
                    }
                },
                enabled = ready,
                modifier = Modifier.align(Alignment.CenterEnd),
            ) { Text(if (busy.value) "Posting..." else "Post", fontWeight = FontWeight.SemiBold) }
        }
        OutlinedTextField(
            question.value,
            { question.value = it },
            Modifier.fillMaxWidth(),
            placeholder = askQuestionLabel,
        )
        options.forEach { option ->
            key(option.id) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        option.text,
                        { text -> options = options.map { if (it.id == option.id) it.copy(text = text) else it } },
                        Modifier.weight(1f),
                        placeholder = optionLabel,
                        singleLine = true,
                    )
                    // A poll keeps at least two options.
                    if (options.size > 2) {
                        IconButton(onClick = { options = options.filter { it.id != option.id } }, content = removeOptionIcon)
                    }
                }
            }
        }
        TextButton(onClick = { options = options + ChatPollComposer.DraftOption() }, content = addOptionContent)
        ChatFormToggle("Allow more than one choice", multiple.value) { multiple.value = it }
        if (context.encrypted == null) {
            ChatFormToggle("Anonymous votes", anonymous.value) { anonymous.value = it }
        }
        if (error.value.isNotEmpty()) {
            Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
