/*
 * Builds the Compose screens for sending and showing files in a call. A menu launches the system
 * document or photo picker and hands the chosen URIs to FileTransfer. A GIF sheet searches and
 * downloads through GiphyClient. A row renders one TransferItem with its progress, preview and
 * save or share actions. Each action runs in a composition-scoped coroutine and turns an exception
 * into text in a local error state. Image bytes are decoded with FileTransfer.image on
 * Dispatchers.Default and drawn through an ImageView so animated GIFs keep playing. The GIF sheet
 * shows a key form until hasKeyFlow reports a key, and only then offers search.
 */
package com.selbelor.meet.files

import android.content.Context
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.widget.ImageView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selbelor.meet.callui.ActivitySheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Files UI: the attach menu (document, photo, GIF) and a GIF picker sheet.

/** Attach a document or photo, or send a GIF. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachButton(
    files: FileTransfer = FileTransfer.shared,
    giphy: GiphyClient = GiphyClient.shared,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    // The error is kept as a MutableState object, not only as a delegate, so attachButtonRun can
    // write to it from outside this composable; the delegate below reads and clears the same
    // state.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // A local wrapper so both imports share one catch path; any exception thrown by the block
    // becomes the alert text.
    suspend fun run(block: suspend () -> Unit) = attachButtonRun(errorState, block)

    /// One or more documents.
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        scope.launch {
            run {
                // importDocuments reports per-file problems as returned pairs; each pair is
                // printed as first: second on its own line, so two failures give a two-line
                // message. A cancelled picker passes an empty list, which still reaches this call.
                val failures = files.importDocuments(uris, ctx)
                if (failures.isNotEmpty()) {
                    error = failures.joinToString("\n") { "${it.first}: ${it.second}" }
                }
            }
        }
    }
    /// A single photo.
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The picker returns null when the user backs out, which is filtered above, so only a real
        // uri reaches importImage.
        scope.launch {
            run { files.importImage(uri, ctx) }
        }
    }

    Box {
        IconButton(onClick = { menuOpen = true }) {
            Icon(Icons.Filled.AttachFile, contentDescription = "Attach")
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text("Files") },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null) },
                onClick = {
                    menuOpen = false
                    importer.launch(arrayOf("*/*"))
                },
            )
            // ImageOnly limits the photo picker to images, and unlike the Files entry it delivers
            // at most one uri.
            DropdownMenuItem(
                text = { Text("Photos") },
                leadingIcon = { Icon(Icons.Filled.Image, null) },
                onClick = {
                    menuOpen = false
                    photos.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
            )
            // GIF launches no activity; it only sets pickerOpen, which shows the bottom sheet
            // below on the next recomposition.
            DropdownMenuItem(
                text = { Text("GIF") },
                leadingIcon = { Icon(Icons.Filled.AutoAwesome, null) },
                onClick = {
                    menuOpen = false
                    pickerOpen = true
                },
            )
        }
    }

    // Both the sheet's own dismiss gesture and GifPicker's onDismiss, called by Cancel or after a
    // successful send, clear pickerOpen and remove the sheet.
    if (pickerOpen) {
        ModalBottomSheet(onDismissRequest = { pickerOpen = false }) {
            GifPicker(
                onDismiss = { pickerOpen = false },
                files = files,
                giphy = giphy,
            )
        }
    }
    // A non-null error shows the alert; dismissing it or pressing OK sets it back to null, which
    // hides the dialog.
    error?.let {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            title = { Text("Can't send that file") },
            text = { Text(it) },
        )
    }
}

/** Runs an import and shows its failure in the dialog. */
internal suspend fun attachButtonRun(error: MutableState<String?>, block: suspend () -> Unit) {
    // Only Exception is caught, so Errors still propagate; when an exception has no message its
    // toString is shown instead of null.
    try {
        block()
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    }
}

/** GIF search and send through [GiphyClient]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GifPicker(
    onDismiss: () -> Unit = {},
    files: FileTransfer = FileTransfer.shared,
    giphy: GiphyClient = GiphyClient.shared,
) {
    // hasKeyFlow decides which half of the sheet is shown, and collecting it here means saving or
    // removing the key switches the layout without reopening the sheet.
    val hasKey by giphy.hasKeyFlow.collectAsState()
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<Gif>()) }
    var keyInput by remember { mutableStateOf("") }
    // busy and error are held as MutableState objects so gifPickerPick, which is outside this
    // composable, can set them too.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var menuOpen by remember { mutableStateOf(false) }

    // Blank or whitespace-only queries are ignored, and the trimmed text is what gets searched.
    fun search() {
        val q = query.trim()
        if (q.isEmpty()) return
        scope.launch {
            busy = true
            try {
                // results is replaced in both cases, so an empty search clears the grid; an empty
                // result is shown as a message, and a non-empty one clears any earlier error.
                results = giphy.search(q)
                error = if (results.isEmpty()) "No GIFs found." else null
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            } finally {
                // Resetting in finally keeps the spinner from sticking after a failure; otherwise
                // every thumbnail would stay unclickable.
                busy = false
            }
        }
    }

    // Passes the state holders themselves so the send can toggle busy and report errors in this
    // sheet.
    fun pick(g: Gif) = gifPickerPick(scope, giphy, files, onDismiss, busyState, errorState, g)

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    if (busy) {
                        // The title doubles as the progress indicator for both searching and
                        // sending, since both set busy.
                        CircularProgressIndicator(Modifier.height(20.dp))
                    } else {
                        Text("GIF")
                    }
                },
                navigationIcon = {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                },
                actions = {
                    if (hasKey) {
                        // The menu for removing the key exists only while a key is present;
                        // removal calls setKey with null.
                        Box {
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "More")
                            }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(
                                    text = { Text("Remove API key") },
                                    onClick = {
                                        menuOpen = false
                                        giphy.setKey(null)
                                    },
                                )
                            }
                        }
                    }
                },
            )
        },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize().padding(8.dp)) {
            if (!hasKey) {
                // The key is masked while typed, and capitalization and autocorrect are off so the
                // keyboard does not change pasted text.
                OutlinedTextField(
                    value = keyInput,
                    onValueChange = { keyInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Giphy API key") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                    ),
                    singleLine = true,
                )
                // Saving is enabled only when the trimmed input is non-empty, and the field is
                // cleared right after setKey.
                TextButton(
                    onClick = { giphy.setKey(keyInput); keyInput = "" },
                    enabled = keyInput.trim().isNotEmpty(),
                ) { Text("Save key") }
                Text(
                    "Paste a key from developers.giphy.com. It stays in this phone's secure storage.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search Giphy") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    singleLine = true,
                )
                error?.let {
                    Text(it, color = Color.Red, modifier = Modifier.padding(16.dp))
                }
                // Adaptive(100.dp) fits as many columns as the width allows, each at least 100dp;
                // for example, 340dp of grid width with 6dp spacing gives (340+6)/(100+6) = 3
                // columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(100.dp),
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Cells are keyed by Gif id so each cell and its remembered thumbnail follow
                    // their GIF when results change; the lazy grid rejects duplicate keys, so ids
                    // must be unique within one result list. Taps are ignored while busy, so only
                    // one send runs at a time.
                    items(results, key = { it.id }) { gif ->
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(enabled = !busy) { pick(gif) },
                        ) {
                            // The cell loads previewURL, while a tap makes gifPickerPick fetch by
                            // the Gif itself.
                            GifThumb(giphy, gif.previewURL)
                        }
                    }
                }
            }
        }
    }
}

/** Fetches [g] from GIPHY and sends it to the call. */
internal fun gifPickerPick(
    scope: CoroutineScope,
    giphy: GiphyClient,
    files: FileTransfer,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    g: Gif,
) {
    scope.launch {
        busy.value = true
        try {
            // fetch returns the GIF bytes together with a store value, which is passed unchanged
            // as the last argument to send.
            val (bytes, store) = giphy.fetch(g)
            // The name is built from the id, so id abc gives giphy-abc.gif, with type image/gif
            // and kind gif; TransferRow checks that kind to choose the GIF icon and title.
            files.send(
                bytes,
                "giphy-${g.id}.gif",
                "image/gif",
                "gif",
                store,
            )
            // The sheet closes only after send returns; on failure it stays open with the message
            // shown above the grid.
            onDismiss()
        } catch (e: Exception) {
            error.value = e.message ?: e.toString()
        } finally {
            // Cleared in finally so the grid becomes tappable again whether the send worked or
            // not.
            busy.value = false
        }
    }
}

/** Animated GIF thumbnail. */
@Composable
internal fun GifThumb(
    giphy: GiphyClient,
    url: String,
) {
    // Keyed on url so a different URL starts from no image rather than showing the previous GIF.
    var image by remember(url) { mutableStateOf<Drawable?>(null) }
    // The effect restarts when url changes; a failed fetch is swallowed by runCatching and leaves
    // the grey placeholder in place.
    LaunchedEffect(url) {
        val data = runCatching { giphy.fetch(url) }.getOrNull()
        // Decoding runs on Dispatchers.Default so large GIFs do not stall the main thread while
        // the grid scrolls.
        image = data?.let { withContext(Dispatchers.Default) { FileTransfer.image(it) } }
    }
    // Copied to a local val because a delegated state property cannot be smart cast to non-null.
    val img = image
    if (img != null) {
        AnimatedImage(img, Modifier.fillMaxSize(), scaleType = ImageView.ScaleType.CENTER_CROP)
    } else {
        Box(Modifier.fillMaxSize().background(Color.Gray.copy(alpha = 0.15f)))
    }
}

/** A transfer line (bubble) in the conversation. */
@Composable
fun TransferRow(
    item: TransferItem,
    files: FileTransfer = FileTransfer.shared,
) {
    val ctx = LocalContext.current
    // Both are remembered per item.key, so a row reused for another transfer starts without the
    // previous preview or save notice.
    val preview = remember(item.key) { mutableStateOf<Drawable?>(null) }
    val notice = remember(item.key) { mutableStateOf<String?>(null) }
    // Decode in background once the bytes are local.
    LaunchedEffect(item.data?.size) {
        if (preview.value == null && item.previewable) {
            item.data?.let {
                preview.value = withContext(Dispatchers.Default) { FileTransfer.image(it) }
            }
        }
    }

    // Formatter prints a locale-aware size such as 1.5 MB from the byte count.
    val size = Formatter.formatFileSize(ctx, item.size.toLong())
    // progress is a fraction, so 0.427 gives 42 because toInt truncates.
    val percent = (item.progress * 100).toInt()
    // Order matters: failed wins over paused and paused over finished, so a failed item never
    // shows a percentage.
    val state = when {
        item.failed -> "$size, failed"
        item.paused -> "$size, paused at $percent%: the call needs the link"
        item.finished -> size
        else -> "$size, $percent%"
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.Gray.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Incoming items name the sender and fall back to Someone when peerName is empty; outgoing
        // ones always say You.
        Text(
            text = if (item.incoming) item.peerName.ifEmpty { "Someone" } else "You",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The preview appears only after the background decode has filled it, capped at 240dp each
        // way.
        preview.value?.let { img ->
            AnimatedImage(
                img,
                Modifier
                    .sizeIn(maxWidth = 240.dp, maxHeight = 240.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Kind gif chooses the GIF icon; any other kind uses the document icon.
            Icon(
                if (item.kind == "gif") Icons.Filled.AutoAwesome else Icons.AutoMirrored.Filled.InsertDriveFile,
                contentDescription = null,
            )
            Column(Modifier.weight(1f)) {
                // GIFs show their title when they have one and otherwise fall back to the file
                // name, like other files.
                Text(
                    text = if (item.kind == "gif" && item.title.isNotEmpty()) item.title else item.name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    state,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (item.failed) Color.Red else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Save and Share appear only once the bytes are held locally; before that the row
            // shows status only.
            if (item.data != null) {
                // Only incoming items can be saved, and the button is disabled once savedURL is
                // set, reading Saved instead.
                if (item.incoming) {
                    OutlinedButton(
                        enabled = item.savedURL == null,
                        onClick = {
                            notice.value = try {
                                // If save throws, the catch below puts the exception text into the
                                // notice in place of the success line.
                                files.save(item, ctx)
                                // The saved item carries the stored display name; otherwise use the sanitized original.
                                val name = files.items.value
                                    .firstOrNull { it.key == item.key }
                                    ?.let { savedName(ctx, it) }
                                    ?: FileTransfer.sanitize(item.name)
                                "Saved to Downloads, Lucid Meet/$name"
                            } catch (e: Exception) {
                                // Falls back to toString when the exception has no message, as in
                                // the other handlers here.
                                e.message ?: e.toString()
                            }
                        },
                    ) { Text(if (item.savedURL == null) "Save" else "Saved") }
                }
                // Nothing happens when shareURL returns null; otherwise the uri and the item's
                // MIME type go to ActivitySheet.share.
                OutlinedButton(
                    onClick = {
                        files.shareURL(item, ctx)?.let { ActivitySheet.share(ctx, it, item.mime) }
                    },
                ) { Icon(Icons.Filled.Share, "Share") }
            }
        }
        // The bar shows while a transfer is neither finished nor failed, so a paused item keeps
        // it, frozen at its fraction.
        if (!item.finished && !item.failed) {
            LinearProgressIndicator(
                progress = { item.progress.toFloat() },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        notice.value?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Display name of a saved download, for the Save notice. */
private fun savedName(ctx: Context, item: TransferItem): String? =
    item.savedURL?.let { uri ->
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

/** ImageView host so AnimatedImageDrawable (animated GIFs) can animate. */
@Composable
fun AnimatedImage(
    image: Drawable,
    modifier: Modifier = Modifier,
    scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER,
) {
    // The ImageView is created once by factory; update runs on recomposition, so a new drawable
    // replaces the old one and start is called on it.
    AndroidView(
        factory = { ctx ->
            ImageView(ctx).apply {
                this.scaleType = scaleType
                // adjustViewBounds lets the view size itself to the drawable's aspect ratio within
                // the bounds the caller's modifier sets.
                adjustViewBounds = true
                clipToOutline = true
            }
        },
        modifier = modifier,
        update = { view ->
            view.setImageDrawable(image)
            (image as? AnimatedImageDrawable)?.start()
        },
    )
}
