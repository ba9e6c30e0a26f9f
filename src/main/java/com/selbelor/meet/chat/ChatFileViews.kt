/*
 * Shows the files attached to chat messages, previews opened images and PDFs, and lists a
 * conversation's files. ChatFileCard hands a clip to the player; for any other file it builds a
 * card whose thumbnail, open, share and delete actions go through ChatStore and small helper
 * classes, each created and then run with execute() on the store's scope. Opening a file puts a
 * local copy into the card's preview state, and ChatFilePreview shows it until it is closed. The
 * image and PDF previews decode off the main thread, keep one ZoomState that gesture handlers
 * update, and release what they decoded through disposables when they leave composition.
 * ChatFilesScreen keeps its files, error, loaded and refreshing values in states remembered per
 * conversation, which a load object fills and the list reads.
 */
package com.selbelor.meet.chat

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AudioFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatFile
import com.selbelor.meet.core.localizedDescription
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * A file in a message (a clip plays in place; an image up to the preview limit shows in the card),
 * its menu (open, share or save, delete), the preview of an opened image or PDF, and a
 * conversation's files. The fixed texts and icons come from ComposableSingletons$ChatFileViewsKt:
 * a composable lambda that captures nothing, written here, would make the compiler build that
 * class a second time, so every other lambda in this file captures something.
 */

private typealias FileTexts = `ComposableSingletons$ChatFileViewsKt`

/** Decode an image file to a bitmap whose long edge is at most [longEdge] pixels. */
internal suspend fun chatDecodeBitmap(url: File, longEdge: Int): Bitmap = withContext(Dispatchers.IO) {
    // The header callback runs once the image size is known and before any pixels are decoded, so
    // the target size set there decodes a large image small instead of scaling it afterwards; the
    // whole call runs on the IO dispatcher.
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(url)) { decoder, info, _ ->
        val w = info.size.width
        val h = info.size.height
        // An image whose long edge is already within the limit is decoded at its own size. Integer
        // division truncates, and maxOf keeps a thin edge from reaching zero: 10000x1 into 1440
        // gives 1440x0, kept at 1440x1.
        val long = maxOf(w, h)
        // Scaled to fit, keeping the aspect: 4000x3000 into 1440 gives 1440x1080.
        if (long > longEdge) decoder.setTargetSize(maxOf(1, w * longEdge / long), maxOf(1, h * longEdge / long))
    }
}

/** List a conversation's files into [files], newest first; [loaded] turns true once the relay
 *  answered or failed, and a failure shows in [error]. */
internal suspend fun loadChatFiles(
    chat: ChatStore,
    key: ChatConvKey,
    files: MutableState<List<ChatFile>>,
    error: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    try {
        // listFiles throws on failure, so the sort and assignment run only on success; a failure
        // leaves the earlier list in place.
        files.value = chat.listFiles(key).sortedByDescending { it.ts }
        // Cleared only on success, so a refresh that works removes an older error message.
        error.value = ""
    } catch (e: CancellationException) {
        // Rethrown so that leaving the screen ends the load instead of showing as an error; loaded
        // is then left unchanged.
        throw e
    } catch (e: Exception) {
        error.value = e.localizedDescription
    }
    // Set after both success and failure, so the spinner stops either way.
    loaded.value = true
}

/** The icon for a file's kind, after [ChatFile.getSymbol]. */
private fun chatFileIcon(file: ChatFile): ImageVector = when (file.getSymbol()) {
    "photo" -> Icons.Outlined.Image
    "doc.richtext" -> Icons.Outlined.PictureAsPdf
    "doc.text" -> Icons.Outlined.Description
    "tablecells" -> Icons.Outlined.TableChart
    "rectangle.on.rectangle" -> Icons.Outlined.Slideshow
    "doc.zipper" -> Icons.Outlined.Archive
    "waveform" -> Icons.Outlined.AudioFile
    "film" -> Icons.Outlined.Movie
    else -> Icons.Outlined.InsertDriveFile
}

/**
 * One file of a message: a clip plays in place; otherwise its kind, name and size, the download
 * under way, and a menu to open, share or save it, and (for its sender or an admin) delete it. An
 * image up to [ChatStore.previewLimit] is fetched and shown above. A file of a risky type is opened
 * only after a warning.
 */
@Composable
fun ChatFileCard(file: ChatFile, key: ChatConvKey) {
    val clip = file.clip
    // A clip returns before any card state is created, so its player has no menu, thumbnail or
    // preview.
    if (clip != null) {
        ChatClipPlayer(file, clip)
        return
    }
    val chat = observedChat()
    val context = LocalContext.current
    // The local copy of an opened file. Keyed on file.id, so a card reused for another file starts
    // with no preview.
    val preview = remember(file.id) { mutableStateOf<File?>(null) }
    val error = remember(file.id) { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    // "open" while the risky-type warning shows, "delete" while the delete question does.
    var confirm by remember { mutableStateOf("") }
    // The progress bar shows only while the store's downloads map has an entry for this file id.
    val progress = chat.downloads[file.id]
    // Shared by the thumbnail, the row and the menu's Open, so a risky type reaches the warning
    // dialog on every path.
    val open: () -> Unit = {
        if (file.isRisky) confirm = "open" else chat.scope.launch { ChatFileCardOpen(preview, chat, file, error).execute() }
    }
    // Keyed on file.id, so decoding restarts only for a different file. The value stays null for
    // non-images, for files above the limit and on failure.
    val thumb by produceState<Bitmap?>(null, file.id) {
        // A file above previewLimit is not downloaded just to draw its thumbnail.
        if (file.isImage && file.size <= ChatStore.previewLimit) {
            value = try {
                // The file is fetched through the store and its local copy decoded into the
                // bitmap.
                ChatFileCardDecode(chat.download(file)).execute()
            } catch (e: CancellationException) {
                // Rethrown so that a card leaving composition stops its download and decode rather
                // than storing null.
                throw e
            } catch (e: Exception) {
                // The card still offers the file; only its picture is missing.
                null
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Drawn above the row within a 280dp box; Fit keeps the aspect ratio.
        thumb?.let { bitmap ->
            Image(
                bitmap.asImageBitmap(),
                contentDescription = file.name,
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .heightIn(max = 280.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { open() },
                contentScale = ContentScale.Fit,
            )
        }
        Row(
            Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .clickable { open() }
                .padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(chatFileIcon(file), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            // fill = false lets a long name shrink and end in an ellipsis, which keeps the menu
            // button on screen, while a short name does not stretch the card.
            Column(Modifier.weight(1f, fill = false)) {
                Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
                Text(ChatFile.sizeText(file.size), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (progress != null) {
                    LinearProgressIndicator(progress = { progress.toFloat() }, modifier = Modifier.width(120.dp).padding(top = 4.dp))
                }
            }
            Box {
                IconButton(onClick = { menu = true }, content = FileTexts.optionsIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = FileTexts.openText,
                        onClick = { menu = false; open() },
                        leadingIcon = FileTexts.openIcon,
                    )
                    DropdownMenuItem(
                        text = FileTexts.shareText,
                        onClick = { menu = false; chat.scope.launch { ChatFileCardShare(chat, file, context, error).execute() } },
                        leadingIcon = FileTexts.shareIcon,
                    )
                    // Delete is listed only when the store allows it for this file.
                    if (chat.canDelete(file)) {
                        DropdownMenuItem(
                            text = FileTexts.deleteFileText,
                            onClick = { menu = false; confirm = "delete" },
                            leadingIcon = FileTexts.deleteIcon,
                        )
                    }
                }
            }
        }
        // One error text for open, share and delete, shown under the card.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Any value other than "open" or "delete" shows no dialog. Each button clears confirm before
    // launching, so the dialog closes at once.
    when (confirm) {
        "open" -> AlertDialog(
            onDismissRequest = { confirm = "" },
            confirmButton = {
                TextButton(
                    onClick = { confirm = ""; chat.scope.launch { ChatFileCardOpen(preview, chat, file, error).execute() } },
                    content = FileTexts.openContinueText,
                )
            },
            dismissButton = { TextButton(onClick = { confirm = "" }, content = FileTexts.openCancelText) },
            title = { Text("Open ${file.name}?") },
            text = { Text("A .${file.ext} file can run programs and harm your devices. Continue only if you trust who sent it.") },
        )
        "delete" -> AlertDialog(
            onDismissRequest = { confirm = "" },
            confirmButton = {
                TextButton(
                    onClick = { confirm = ""; chat.scope.launch { ChatFileCardDelete(chat, file, key, error).execute() } },
                    content = FileTexts.deleteConfirmText,
                )
            },
            dismissButton = { TextButton(onClick = { confirm = "" }, content = FileTexts.deleteCancelText) },
            title = { Text("Delete ${file.name}?") },
            text = { Text("${file.name} is deleted for everyone in this conversation.") },
        )
    }
    // Shown once an open has set a local file; closing it clears the state and removes the
    // preview.
    preview.value?.let { local -> ChatFilePreview(local, file.name) { preview.value = null } }
}

/**
 * An opened file: an image (pinch or double-tap to zoom, one finger to pan) or a PDF's pages
 * (pinch to zoom) over the screen, with Done and Share. Any other kind opens in the app that
 * handles it.
 */
@Composable
private fun ChatFilePreview(file: File, name: String, close: () -> Unit) {
    val context = LocalContext.current
    // Only images and PDFs are previewed here; every other kind goes to the app that handles it.
    val kind = FilePreview.kind(file)
    if (kind == FilePreview.Kind.other) {
        // Keyed on the file, so the hand-off happens once. close then clears the card's preview
        // state and removes this composable.
        LaunchedEffect(file) {
            FilePreview.open(context, file)
            close()
        }
        return
    }
    // usePlatformDefaultWidth = false lets the dialog cover the whole screen.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = close, content = FileTexts.previewDoneText)
                    Text(
                        name,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Shares the local copy that is being previewed.
                    IconButton(onClick = { ChatShare.present(context, listOf(file)) }, content = FileTexts.previewShareIcon)
                }
                // clipToBounds keeps zoomed content from drawing over the top bar.
                Box(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                    if (kind == FilePreview.Kind.image) ChatImagePreview(file) else ChatPdfPreview(file)
                }
            }
        }
    }
}

/** An image at up to 4096 pixels, animated when it is; zoomed and panned with [ZoomState]. */
@Composable
private fun ChatImagePreview(file: File) {
    // The drawable is null both while decoding and after a failed decode; this flag tells the two
    // apart.
    val decoded = remember(file) { mutableStateOf(false) }
    val drawable by produceState<Drawable?>(null, file) {
        value = withContext(Dispatchers.IO) { decodeImagePreview(file) }
        decoded.value = true
    }
    val zoom = remember(file) { ZoomState() }
    val d = drawable
    // Shows a spinner until decoding ends, then a message if no drawable came back.
    if (d == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (decoded.value) Text("This image could not be shown.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else CircularProgressIndicator()
        }
        return
    }
    // Keyed on the drawable, so the disposable returned here runs its dispose when the drawable
    // changes or the preview leaves.
    DisposableEffect(d) { AnimatedDrawableDisposable(d) }
    // onSizeChanged gives the zoom state the box size. The image passes true to zoomGestures,
    // where the PDF passes false, and a double tap toggles the zoom.
    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { zoom.size = it }
            .pointerInput(zoom) { awaitEachGesture { zoomGestures(true, zoom) } }
            .pointerInput(zoom) { detectTapGestures(onDoubleTap = { zoom.toggle() }) },
    ) {
        // An ImageView displays the drawable and starts it when it is an AnimatedImageDrawable.
        // The graphics layer applies the zoom's scale and offset without a new layout.
        AndroidView(
            factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.FIT_CENTER } },
            modifier = Modifier.fillMaxSize().graphicsLayer {
                scaleX = zoom.scale
                scaleY = zoom.scale
                translationX = zoom.offset.x
                translationY = zoom.offset.y
            },
            update = { view ->
                view.setImageDrawable(d)
                (d as? AnimatedImageDrawable)?.start()
            },
        )
    }
}

/** A PDF's pages one under another, each rendered to the screen's width as it scrolls in. */
@Composable
private fun ChatPdfPreview(file: File) {
    // Opened once per file; any exception gives null and the message below.
    val pages = remember(file) {
        try {
            PdfPages(file)
        } catch (e: Exception) {
            null
        }
    }
    if (pages == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("This PDF could not be opened.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    // Hands the open pages to PdfPagesDisposable, whose dispose runs when the preview leaves.
    DisposableEffect(pages) { PdfPagesDisposable(pages) }
    val zoom = remember(file) { ZoomState() }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onSizeChanged { zoom.size = it }
            .pointerInput(zoom) { awaitEachGesture { zoomGestures(false, zoom) } },
    ) {
        // The pixel width that each page is rendered to.
        val widthPx = constraints.maxWidth
        // The zoom scales the whole list as one layer, and the scale is not passed to page
        // rendering, so zooming in enlarges the bitmaps already drawn.
        LazyColumn(
            Modifier.fillMaxSize().graphicsLayer {
                scaleX = zoom.scale
                scaleY = zoom.scale
                translationX = zoom.offset.x
                translationY = zoom.offset.y
            },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each page renders only once its item is composed, as it scrolls in. It renders again
            // if the pages, index or width change, and stays a placeholder until then.
            items(pages.count) { index ->
                val page by produceState<Bitmap?>(null, pages, index, widthPx) { producePage(pages, index, widthPx) }
                val bitmap = page
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), "Page ${index + 1}", Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                } else {
                    // A letter-sized page holds the place until it is drawn.
                    Box(Modifier.fillMaxWidth().aspectRatio(612f / 792f).background(MaterialTheme.colorScheme.surfaceContainer))
                }
            }
        }
    }
}

/** A conversation's files, newest first, each with who shared it and when; pull to refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatFilesScreen(key: ChatConvKey, back: () -> Unit) {
    val chat = observedChat()
    val scope = rememberCoroutineScope()
    // All four states are keyed on the conversation, so another key starts empty and not loaded.
    val files = remember(key) { mutableStateOf(listOf<ChatFile>()) }
    val error = remember(key) { mutableStateOf("") }
    val loaded = remember(key) { mutableStateOf(false) }
    val refreshing = remember(key) { mutableStateOf(false) }
    // One load object, remembered per key, serves both the first load and pull-to-refresh, and
    // receives the refreshing state that the pull indicator shows.
    val load = remember(key) { ChatFilesScreenLoad(refreshing, chat, key, files, error, loaded) }
    LaunchedEffect(key) { load.execute() }

    Column(Modifier.fillMaxSize()) {
        ChatTopBar("Files", onBack = back)
        ChatNoteBar()
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { load.execute() } },
            modifier = Modifier.fillMaxSize(),
        ) {
            val items = files.value
            // Built from the list read above, so its rows follow the latest load.
            val row = ChatFileItem(items, key, chat)
            LazyColumn(Modifier.fillMaxSize()) {
                if (error.value.isNotEmpty()) {
                    item(key = "error") {
                        Text(
                            error.value,
                            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // "none" appears only after a finished load with no files and no error, so the
                // empty note and an error never show together.
                if (loaded.value && items.isEmpty() && error.value.isEmpty()) {
                    item(key = "none", content = FileTexts.noFilesContent)
                }
                // Rows are keyed by file id, so a refresh keeps each row with its file.
                items(
                    items.size,
                    key = ChatFilesScreenItemKey({ (it as ChatFile).id }, items),
                    contentType = ChatFilesScreenItemContentType(ChatFilesScreenNullKey, items),
                ) { index -> with(row) { invoke(index) } }
            }
            // The centred spinner covers only the first load; a later refresh shows the pull
            // indicator instead.
            if (!loaded.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
    }
}
