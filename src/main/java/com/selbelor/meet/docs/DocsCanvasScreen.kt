/*
 * Builds the document-editing screen on top of a DocsEditSession and a DocsWebHost. Session flows
 * are collected as Compose state, so any change recomposes the screen. The screen shows the
 * stacked notice lines and a status line, then the web canvas, then a formatting bar that scrolls
 * sideways. Each tool sends a named command string through session.command and is enabled only
 * while session.editable is true. The link dialog keeps its own remembered state and sends a link
 * only after DocsLinkRules.ok accepts it. ToolButton and ToolMenu share a 44dp minimum touch
 * target.
 */
package com.selbelor.meet.docs

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chat.ChatDocBuild

/** The orange tint of notice lines. */
val DocsNoticeOrange: Color = Color(0xFFFF9500)

/** One notice line: an orange warning icon and the text. */
@Composable
fun DocsNoticeLine(text: String) {
    // The warning icon and the text sit side by side, 6dp apart and centred vertically, so a
    // wrapped text stays aligned with its icon.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The content description is null, so a screen reader reads only the text that follows and
        // skips the icon.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = DocsNoticeOrange,
            modifier = Modifier.size(16.dp),
        )
        Text(text = text, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The editable canvas with its formatting bar, notices, status text and
 * link dialog.
 */
@Composable
fun DocsCanvasScreen(session: DocsEditSession, host: DocsWebHost, notices: List<String>, modifier: Modifier = Modifier) {
    // Each collectAsState subscribes to one session flow, and reading the delegated value ties
    // this composable to that flow's changes.
    val state by session.state.collectAsState()
    val notice by session.notice.collectAsState()
    val stopped by session.stopped.collectAsState()
    val offline by session.offline.collectAsState()
    val writing by session.writing.collectAsState()
    val mismatch by session.mismatchFrom.collectAsState()
    val journal by session.journalVersion.collectAsState()

    // These three dialog values survive recomposition. Tapping Link resets linkText and linkError
    // to empty before it opens the dialog.
    var linkDialog by remember { mutableStateOf(false) }
    var linkText by remember { mutableStateOf("") }
    var linkError by remember { mutableStateOf("") }

    // Reading these makes the screen recompose, and the status text update,
    // whenever one of them changes.
    listOf(state, stopped, offline, writing, journal)

    // statusText and editable are read directly rather than collected, so they refresh only when
    // one of the collected states above triggers a recomposition.
    val status = session.statusText
    // This single flag enables or disables every button and menu in the bar.
    val editing = session.editable

    // Supplied notices, the session notice if there is one, and local-build
    // mismatch notices, de-duplicated.
    val names = DocsChat.current
    // The order is the supplied notices, then the session notice only if it is non-empty, then one
    // line per mismatchFrom entry. distinct keeps the first copy. For example, notices ["A"] with
    // notice "A" and no mismatch gives ["A"]. When DocsChat.current is null, or displayName
    // returns null, the raw entry is passed to ChatDocBuild.mismatch.
    val stack = (notices + listOf(notice).filter { it.isNotEmpty() } +
        mismatch.map { ChatDocBuild.mismatch(names?.displayName(it) ?: it) }).distinct()

    // imePadding shrinks the column while the soft keyboard is up, so the formatting bar stays
    // above it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The notices and the status line share a 16dp side inset and 4dp spacing.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty stack draws no notice lines, and only the status text remains.
            for (n in stack) DocsNoticeLine(n)
            // The status words are announced through a polite live region.
            Text(
                text = status,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }

        // The canvas takes the remaining height.
        DocsWebView(host, Modifier.weight(1f).fillMaxWidth())

        // The tonal elevation sets the bar apart from the canvas above it.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 3.dp,
        ) {
            // The bar scrolls horizontally.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The command names are plain strings passed to the session, which interprets
                // them.
                ToolButton("Bold", Icons.Filled.FormatBold, editing) { session.command("bold") }
                ToolButton("Italic", Icons.Filled.FormatItalic, editing) { session.command("italic") }
                // The menu has four entries. "Normal text" sends "paragraph", which takes the line
                // back from a heading.
                ToolMenu("Heading", Icons.Filled.FormatSize, editing, listOf(
                    "Heading 1" to { session.command("h1") }, "Heading 2" to { session.command("h2") },
                    "Heading 3" to { session.command("h3") }, "Normal text" to { session.command("paragraph") },
                ))
                // The list commands follow the same pattern, one command string per button.
                ToolButton("Bulleted list", Icons.AutoMirrored.Filled.FormatListBulleted, editing) { session.command("bullets") }
                ToolButton("Numbered list", Icons.Filled.FormatListNumbered, editing) { session.command("numbers") }
                ToolButton("Checklist", Icons.Filled.Checklist, editing) { session.command("checklist") }
                // Link opens a dialog with the link rules and room for an
                // error; unlink sits beside it.
                ToolButton("Link", Icons.Filled.Link, editing) { linkText = ""; linkError = ""; linkDialog = true }
                // The destructive set matches item labels exactly, so a renamed label loses its
                // error tint unless the set is changed too.
                ToolMenu("Table", Icons.Filled.TableChart, editing, listOf(
                    "Insert table" to { session.command("tableInsert") },
                    "Add row above" to { session.command("rowAbove") }, "Add row below" to { session.command("rowBelow") },
                    "Add column left" to { session.command("colLeft") }, "Add column right" to { session.command("colRight") },
                    "Delete row" to { session.command("rowDelete") }, "Delete column" to { session.command("colDelete") },
                ), destructive = setOf("Delete row", "Delete column"))
                // Undo and redo also go through session.command, and the editing flag gates them
                // like every other tool.
                ToolButton("Undo", Icons.AutoMirrored.Filled.Undo, editing) { session.command("undo") }
                ToolButton("Redo", Icons.AutoMirrored.Filled.Redo, editing) { session.command("redo") }
            }
        }
    }

    // The dialog exists only while linkDialog is true. Dismissing it sends nothing, and linkText
    // stays as it was until Link is tapped again.
    if (linkDialog) AlertDialog(
        onDismissRequest = { linkDialog = false },
        title = { Text("Link to") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The link rules, or the reason a link was refused.
                Text(if (linkError.isEmpty()) "Links start with https:, mailto: or lucid:." else linkError)
                // Capitalization and autocorrect are turned off and the URI keyboard is requested,
                // so typed links are not altered.
                OutlinedTextField(
                    value = linkText,
                    onValueChange = { linkText = it },
                    singleLine = true,
                    label = { Text("Paste a link") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                    ),
                )
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                // When ok returns null, the dialog stays open with the error text. Otherwise the
                // returned string, not the raw field text, is sent as the "href" argument of
                // "link".
                TextButton(onClick = {
                    // Only a link that passes the rules is sent to the document.
                    val safe = DocsLinkRules.ok(linkText)
                    if (safe == null) { linkError = "Links start with https:, mailto: or lucid:."; linkDialog = true }
                    else { linkError = ""; linkDialog = false; session.command("link", mapOf("href" to safe)) }
                }) { Text("Add link") }
                // Remove link ignores the field, closes the dialog and sends "unlink".
                TextButton(onClick = {
                    linkDialog = false
                    session.command("unlink")
                }) { Text("Remove link") }
            }
        },
        dismissButton = { TextButton(onClick = { linkDialog = false }) { Text("Cancel") } },
    )
}

/**
 * The label becomes the icon's content description. When enabled is false, the button ignores
 * taps.
 */
@Composable
private fun ToolButton(label: String, icon: ImageVector, enabled: Boolean, action: () -> Unit) {
    // 44dp touch targets.
    IconButton(onClick = action, enabled = enabled, modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp)) {
        Icon(icon, contentDescription = label)
    }
}

/**
 * The label is set on the button's semantics and the icon has a null description, so the name is
 * read once. Each menu remembers its own open flag.
 */
@Composable
private fun ToolMenu(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    items: List<Pair<String, () -> Unit>>,
    destructive: Set<String> = emptySet(),
) {
    var open by remember { mutableStateOf(false) }
    Box {
        // Tapping the button only opens the menu, and no command is sent until an item is chosen.
        IconButton(onClick = { open = true }, enabled = enabled, modifier = Modifier.sizeIn(minWidth = 44.dp, minHeight = 44.dp)
            .semantics { contentDescription = label }) { Icon(icon, contentDescription = null) }
        // Tapping outside the menu closes it without running any action.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The items appear in list order. Each pair's text is both the visible label and the
            // key checked against the destructive set, and choosing an item closes the menu before
            // its action runs.
            items.forEach { (text, action) ->
                // Destructive actions are tinted with the error colour.
                DropdownMenuItem(text = { Text(text, color = if (text in destructive) MaterialTheme.colorScheme.error else Color.Unspecified) }, onClick = {
                    open = false
                    action()
                })
            }
        }
    }
}
