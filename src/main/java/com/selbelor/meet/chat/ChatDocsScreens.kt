/*
 * Shows a conversation's chat documents of one kind as a list, and swaps the list for a single
 * document when one is opened. ChatDocsListScreen collects the shared ChatDocsStore's summaries,
 * folded documents, loading set and problem text as Compose state, and asks the store to load the
 * list whenever the conversation key changes. The remembered openDoc id decides which screen is
 * composed. ChatDocScreen chooses between an editor and a read-only view from the editor host and
 * session the store returns, and tells the store to close the editor when it leaves composition.
 * Deleting runs on the chat store's scope after a confirmation.
 */
package com.selbelor.meet.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.docs.DocsCanvasScreen
import com.selbelor.meet.docs.DocsChat
import com.selbelor.meet.docs.DocsNoticeLine
import com.selbelor.meet.docs.DocsWebView
import kotlinx.coroutines.launch

/*
 * A conversation's canvases or lists, and one of them opened. The fixed texts come from
 * ComposableSingletons$ChatDocsViewsKt.
 */

private typealias DocsTexts = `ComposableSingletons$ChatDocsViewsKt`

/**
 * The conversation's documents of [kind], newest first, each with its title, author and time; a
 * tap opens one. Where this phone may edit, a new canvas or list can be made (and opens).
 */
@Composable
fun ChatDocsListScreen(key: ChatConvKey, kind: ChatDocKind, onClose: () -> Unit) {
    // The chat store supplies the conversation's title for the subtitle, and ChatDocScreen
    // launches deletes on its scope.
    val chat = observedChat()
    val store = ChatDocsStore.shared
    val summaries by store.summaries.collectAsState()
    val docs by store.docs.collectAsState()
    val loading by store.loading.collectAsState()
    val problem by store.problem.collectAsState()
    // The id of the document shown in place of the list; null shows the list.
    var openDoc by remember { mutableStateOf<String?>(null) }
    // Keyed on the conversation, so another key loads again; the results arrive through the
    // store's flows collected above.
    LaunchedEffect(key) { store.loadList(key) }

    // While a document is open the list is not composed at all, and the return below ends this
    // composable there. The BackHandler exists only in this branch, so the system Back clears
    // openDoc and shows the list again rather than leaving the screen.
    openDoc?.let { doc ->
        BackHandler { openDoc = null }
        ChatDocScreen(chat, store, key, doc) { openDoc = null }
        return
    }

    // Summaries are stored per conversation id and mix both kinds; the filter keeps only this
    // screen's kind, in the store's order.
    val rows = summaries[key.id].orEmpty().filter { store.kind(it.doc) == kind }
    // The same flag shows the new-document menu and, when false, the read-only note.
    val canEdit = store.canEdit(key)
    Column(Modifier.fillMaxSize()) {
        ChatTopBar(if (kind == ChatDocKind.list) "Lists" else "Canvases", onBack = onClose, subtitle = chat.conversationTitle(key), actions = {
            if (canEdit) {
                Box {
                    // Kept inside the Box, so the menu's open state exists only while the edit
                    // action is shown.
                    var menu by remember { mutableStateOf(false) }
                    IconButton(onClick = { menu = true }, content = DocsTexts.newDocIcon)
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // newDocument may return null, and then nothing opens; a returned id opens
                        // the new document at once.
                        DropdownMenuItem(
                            text = DocsTexts.newCanvasText,
                            onClick = { menu = false; store.newDocument(key, ChatDocKind.canvas)?.let { openDoc = it } },
                            leadingIcon = DocsTexts.canvasIcon,
                        )
                        DropdownMenuItem(
                            text = DocsTexts.newListText,
                            onClick = { menu = false; store.newDocument(key, ChatDocKind.list)?.let { openDoc = it } },
                            leadingIcon = DocsTexts.listIcon,
                        )
                    }
                }
            }
        })
        // One problem text for the whole store, shown above the list whenever it is not empty.
        if (problem.isNotEmpty()) {
            Text(problem, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            if (!canEdit) item(key = "readOnly", content = DocsTexts.readOnlyNote)
            // The placeholder waits until this conversation's id has left the loading set, so a
            // list still loading shows no "No lists" or "No canvases".
            if (rows.isEmpty() && key.id !in loading) {
                item(key = "empty") {
                    ChatUnavailable(
                        if (kind == ChatDocKind.list) "No lists" else "No canvases",
                        if (kind == ChatDocKind.list) Icons.AutoMirrored.Outlined.ListAlt else Icons.Outlined.Description,
                    )
                }
            }
            // Rows are keyed by summary id, so animateItem can move a row when the order changes.
            items(rows, key = { it.id }) { s ->
                // A document whose history is not loaded yet has no title so far.
                val title = docs[s.doc]?.build?.content?.title ?: ""
                Column(
                    Modifier.animateItem().fillMaxWidth().clickable { openDoc = s.doc }.padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // "Untitled" covers both a title not loaded yet and an empty title.
                    Text(title.ifEmpty { "Untitled" })
                    // When DocsChat.current is null or gives no name, the raw author value is
                    // shown.
                    Text(
                        "${DocsChat.current?.displayName(s.by) ?: s.by}, ${ChatFormat.messageTime(s.updated)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                HorizontalDivider()
            }
        }
    }
}

/**
 * One document: its editor where this phone may edit (a canvas with its tools, a list as its
 * page), else its title and text read-only with its notices. Its author (or a channel's admin)
 * can delete it after a confirmation.
 */
@Composable
private fun ChatDocScreen(chat: ChatStore, store: ChatDocsStore, key: ChatConvKey, doc: String, onClose: () -> Unit) {
    val docs by store.docs.collectAsState()
    var deleting by remember { mutableStateOf(false) }
    // Remembered per document, so the host is asked for once while this document is shown; a null
    // host selects the read-only view below.
    val host = remember(doc) { store.editorHost(key, doc) }
    val session = store.session(doc)
    // Read from the collected docs, so the title and body follow each newly folded edit.
    val build = docs[doc]?.build
    // The editor is closed when the document leaves the screen.
    DisposableEffect(doc) { onDispose { store.closeEditor(doc) } }

    Column(Modifier.fillMaxSize()) {
        // An empty title becomes null and then "Untitled", the same fallback as the list rows.
        ChatTopBar(build?.content?.title?.ifEmpty { null } ?: "Untitled", onBack = onClose, actions = {
            if (store.canDelete(key, doc)) IconButton(onClick = { deleting = true }, content = DocsTexts.deleteIcon)
            if (host != null) TextButton(onClick = onClose, content = DocsTexts.doneText)
        })
        // Order matters: the canvas editor needs a host, a session and the canvas kind; any other
        // case with a host (a list, or a canvas with no session) uses the web view; without a host
        // the text is read-only.
        when {
            host != null && session != null && store.kind(doc) == ChatDocKind.canvas ->
                DocsCanvasScreen(session, host, build?.notices.orEmpty(), Modifier.weight(1f))
            host != null -> DocsWebView(host, Modifier.weight(1f).fillMaxWidth())
            else -> Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                build?.notices?.forEach { DocsNoticeLine(it) }
                // A missing build gives an empty run list, so this Text is empty rather than
                // absent.
                Text(ChatDocRunsText.text(build?.content?.body.orEmpty()))
            }
        }
    }
    // The flag is cleared before the delete starts, so the dialog closes at once. The delete runs
    // on the chat store's scope, not this composition's, and only a true result closes the screen.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = false
                        chat.scope.launch { if (store.delete(key, doc)) onClose() }
                    },
                    content = DocsTexts.deleteText,
                )
            },
            dismissButton = { TextButton(onClick = { deleting = false }, content = DocsTexts.cancelText) },
            title = { Text("Delete this for everyone?") },
        )
    }
}
