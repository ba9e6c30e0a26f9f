/*
 * Shows an on-device AI answer under chat search results and a screen listing past AI answers. In
 * the answer section, an effect gathers the search hits, widens them with extra searches when
 * there are few, and turns each hit into a citation through its E2EE conversation id. It then asks
 * the shared assistant for an answer. The `answer`, `busy` and `keys` states drive what is
 * rendered for the assistant's status, and `keys` lets a tapped citation open its conversation.
 * The history screen loads answers from the E2EE service after a fetch and reloads them whenever
 * the filter text changes; each row receives the shared filter and list state.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chate2ee.ChatAIHistoryItem
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.OrgAIAnswer
import com.selbelor.meet.chate2ee.OrgAIAssistant
import com.selbelor.meet.chate2ee.OrgAIHit
import com.selbelor.meet.chate2ee.OrgAIStatus
import com.selbelor.meet.chate2ee.OrgAIWords
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatSearchHit
import com.selbelor.meet.views.FormSection

/** "AI answer" section shown under the search results: answers the query on
 *  this phone from the search hits and links its citations back to the
 *  cited messages. */
@Composable
fun ChatAIAnswerSection(
    query: String,
    hits: List<ChatSearchHit>,
    ready: Boolean,
) {
    // The store runs the extra searches, looks up message bodies and channel owners, and opens the
    // cited conversation when a citation is tapped.
    val store = observedChat()
    val assistant = OrgAIAssistant.shared
    // Collected as state, so the section recomposes when the assistant's status or benchmarking
    // flag changes.
    val status by assistant.statusFlow.collectAsState()
    val benchmarking by assistant.benchmarkingFlow.collectAsState()

    // `show` is also a key of the effect below, so switching the section back on reruns the
    // answer.
    var show by remember { mutableStateOf(true) }
    // Holds the last completed answer; it is not cleared when a new run starts.
    var answer by remember { mutableStateOf<OrgAIAnswer?>(null) }
    var busy by remember { mutableStateOf(false) }
    /** Ordered [cid -> local source key] for the current answer's citations. */
    var keys by remember { mutableStateOf<Map<String, ChatConvKey>>(emptyMap()) }

    // Reruns when query, ready or show change, and a restart cancels the running coroutine. `hits`
    // is read but is not a key, so a new hit list alone does not rerun the effect.
    LaunchedEffect(query, ready, show) {
        if (!show || !ready || query.isEmpty()) return@LaunchedEffect
        // Reads the current status directly; when it is not Available, the effect returns and
        // leaves the previous answer in place.
        if (assistant.status !is OrgAIStatus.Available) return@LaunchedEffect
        // Set before `try` so that `finally` clears it on success, on a thrown error and on
        // cancellation.
        busy = true
        try {
            val e2ee = ChatE2EEService.shared
            // Broaden retrieval when there are few hits: also search the three
            // longest query terms (4+ characters), de-duped by id.
            val widened = hits.toMutableList()
            // Example: with 3 hits and the query "budget review meeting notes", all four words
            // have at least 4 code points. Sorting by length gives meeting (7), budget (6), review
            // (6), notes (5). The stable sort keeps budget before review, so the top three are
            // meeting, budget, review.
            if (widened.size < 10) {
                // Splits on runs of anything that is not a letter or a digit. Code points are
                // counted so that a surrogate pair counts as one character.
                val words = query.split(Regex("[^\\p{L}\\p{N}]+")).filter {
                    it.isNotEmpty() && it.codePointCount(0, it.length) >= 4
                }.sortedByDescending { it.codePointCount(0, it.length) }.take(3)
                // A failing search counts as no results. After widening, the list can grow past 10
                // entries.
                words.forEach { w ->
                    runCatching { store.search(w) }.getOrDefault(emptyList()).forEach { h ->
                        if (widened.none { it.id == h.id }) widened.add(h)
                    }
                }
            }
            // A LinkedHashMap keeps first-insertion order. A later hit with the same cid
            // overwrites the value but does not move the entry.
            val citations = mutableListOf<OrgAIHit>()
            val kmap = linkedMapOf<String, ChatConvKey>()
            for (h in widened) {
                // A hit whose conversation has no cid is skipped entirely: it gets no citation and
                // no key entry.
                val cid = e2ee.cid(h.key) ?: continue
                kmap[cid] = h.key
                val msg = store.message(h.key, h.id)
                // Falls back to the search excerpt when the message is missing or its text is
                // empty.
                val body = msg?.text?.ifEmpty { null } ?: h.excerpt
                // A creator is set only for channel-scope hits whose channel is in
                // `store.channels`; otherwise it is null.
                val owner = if (h.key.scope == ChatConvKey.Scope.channel) {
                    store.channels[h.key.target]?.createdBy
                } else null
                citations += OrgAIHit(
                    cid = cid, mid = h.id, ts = h.ts, from = h.fromName,
                    text = body, creator = owner,
                )
            }
            // `keys` is updated before asking. While busy, the spinner replaces any old citations,
            // so stale keys are never tapped.
            keys = kmap
            // If `ask` throws, `answer` keeps its previous value and `busy` is still cleared.
            answer = assistant.ask(question = query, hits = citations)
        } finally {
            busy = false
        }
    }

    FormSection {
        // Writing `show` changes a key of the effect above.
        ChatFormToggle("AI answer", checked = show) { show = it }
        // With the section off, only the toggle is rendered.
        if (!show) return@FormSection
        when (val st = status) {
            is OrgAIStatus.Off -> {
                // Reason why the AI is off.
                Text(
                    OrgAIWords.withKeyword(st.sentence, hits.isNotEmpty()),
                    modifier = Modifier.padding(vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            OrgAIStatus.Available -> {
                val result = answer
                when {
                    // `busy` is checked before `result`, so a stale answer stays hidden while a
                    // rerun is in progress. When Available, not busy and with no answer (for
                    // example, an empty query), nothing is shown.
                    busy -> Row(
                        modifier = Modifier.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                        // While the gate benchmarks this phone's decode speed,
                        // say so instead of a bare spinner.
                        Text(
                            if (benchmarking) "Measuring this phone's AI speed..."
                            else "Answering on this phone",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    result != null -> {
                        // Preset chip first, then the text or the reason; the
                        // citations follow the text.
                        if (result.chip.isNotEmpty()) {
                            Text(
                                result.chip,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // A non-empty reason replaces both the answer text and its citations.
                        if (result.reason.isNotEmpty()) {
                            Text(
                                result.reason,
                                modifier = Modifier.padding(vertical = 6.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } else {
                            SelectionContainer {
                                Text(result.text, modifier = Modifier.padding(vertical = 6.dp))
                            }
                            // Tappable citations: sender, then an excerpt of up
                            // to two lines; a tap opens the cited message.
                            result.cites.forEach { c ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // If the citation's cid has no key in the map, the tap
                                            // does nothing. Otherwise the focus message is set
                                            // first, then the conversation is opened.
                                            val key = keys[c.cid] ?: return@clickable
                                            store.setFocusMessage(c.mid)
                                            store.open(key)
                                        }
                                        .padding(vertical = 6.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                ) {
                                    // Label: the citation id in brackets, then the sender.
                                    Text(
                                        "[${c.id}] ${c.from}",
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        c.text,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                    )
                                }
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
    }
}

/** AI history screen: a filterable list of the stored AI answers. */
@Composable
fun ChatAIHistoryScreen(dismiss: () -> Unit) {
    val e2ee = ChatE2EEService.shared
    // The filter survives configuration changes through `rememberSaveable`; the item list does not
    // and is reloaded.
    val query = rememberSaveable { mutableStateOf("") }
    // Delegates to the same state object, so the `query` passed to each row shares this filter.
    var filter by query
    // The state object itself is kept so that row content can replace the list.
    val itemsState = remember { mutableStateOf<List<ChatAIHistoryItem>>(emptyList()) }
    var items by itemsState
    val scope = rememberCoroutineScope()

    /** Reloads the history list for the current text filter. */
    fun reload() { items = e2ee.aiHistory(query = filter) }

    // Initial load: fetch the AI history, then reload the list.
    LaunchedEffect(Unit) {
        // Fetches first, then reloads. The filter effect also loads local items on first
        // composition, so the list may appear before the fetch completes.
        e2ee.fetchAIHistory()
        reload()
    }
    // Runs on first composition and again on every filter change.
    LaunchedEffect(filter) { reload() }

    Column(modifier = Modifier.fillMaxSize()) {
        ChatTopBar(title = "AI history", onBack = dismiss)
        OutlinedTextField(
            value = filter,
            onValueChange = { filter = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text("Filter") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // With no items, only the empty message is shown, because `items(0)` adds no rows.
            if (items.isEmpty()) {
                item {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            "No AI answers yet.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Compose requires unique keys, so ids must not repeat within a list. A row swiped away deletes its record.
            items(items.size, key = { items[it].id }) { i ->
                ChatAIHistoryItemContent(items, scope, e2ee, query, itemsState)(this, i)
            }
        }
    }
}
