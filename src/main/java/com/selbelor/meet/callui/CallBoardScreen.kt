/*
 * Builds the call's whiteboard screen from the CallBoard's state flows. The strokes, lock and
 * error flows drive the drawing and the notes, and the stage flow keeps the host check current.
 * Taps and drags on the page go to one DrawGestureHandler, which shares the remembered mode,
 * colour, width, in-progress stroke and text position with the toolbars. The canvas draws the
 * committed strokes and then the stroke being drawn. A text position handed back through textAt
 * opens a dialog, and confirming it adds a single-point text stroke to the board.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.LucidMagenta
import com.selbelor.meet.call.CallBoard
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.BoardStroke
import com.selbelor.meet.core.CGPoint
import com.selbelor.meet.core.localizedDescription

/**
 * The call's whiteboard: a 16:9 page everyone draws on, with the tools, pen colours and widths,
 * undo, and for the host clearing and locking the board. The page can be shared as a picture.
 * While the board is locked only the host and the presenter draw.
 */
@Composable
fun CallBoardScreen(board: CallBoard, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val strokes by board.strokes.collectAsState()
    val locked by board.locked.collectAsState()
    val error by board.error.collectAsState()
    // Read only to subscribe: a change to the stage recomposes this screen, so isHost() and
    // mayDraw below are read again.
    CallStage.shared.stage.collectAsState().value
    val host = CallStage.shared.isHost()
    // Read on each recomposition; it gates the undo and tool buttons and is a key of the gesture
    // handler, so losing the right to draw rebuilds that handler.
    val mayDraw = board.mayDraw
    val mode = remember { mutableStateOf(CallBoardView.Mode.pen) }
    val color = remember { mutableStateOf(CallBoardView.colors.first()) }
    // The default pen width is the second entry of the width list, whose entries pair a label with
    // a width.
    val width = remember { mutableStateOf(CallBoardView.widths[1].second) }
    // The stroke under the finger, not yet added to the board; the canvas draws it above the
    // committed strokes.
    val drawing = remember { mutableStateOf<BoardStroke?>(null) }
    // Where a text tap landed; a non-null value opens the text dialog below.
    val textAt = remember { mutableStateOf<CGPoint?>(null) }
    var typed by remember { mutableStateOf("") }
    var shareError by remember { mutableStateOf("") }

    // The board counts as open while it is on screen; strokes that come in meanwhile raise no chip.
    DisposableEffect(board) {
        board.open.value = true
        board.dismissChip()
        BoardDisposableEffect(board)
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF1C1C1E))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Whiteboard", color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Undo is disabled whenever this user may not draw.
            IconButton(onClick = { board.undo() }, enabled = mayDraw) {
                Icon(Icons.AutoMirrored.Filled.Undo, "Undo", tint = Color.White)
            }
            // Only the host sees the lock toggle and the clear button.
            if (host) {
                IconButton(onClick = { board.setLocked(!locked) }) {
                    Icon(if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen, if (locked) "Unlock the board" else "Lock the board", tint = Color.White)
                }
                IconButton(onClick = { board.clearAll() }) { Icon(Icons.Filled.Delete, "Clear the board", tint = Color.White) }
            }
            // The export covers only the committed strokes, never a stroke still being drawn; any
            // exception is shown as a message in place of the share.
            IconButton(onClick = {
                try {
                    ActivitySheet.share(context, CallBoardView.exportPNG(context, strokes), "image/png", "Whiteboard")
                    // A successful share clears an earlier share failure.
                    shareError = ""
                } catch (e: Exception) {
                    shareError = e.localizedDescription
                }
            }) { Icon(Icons.Filled.IosShare, "Share the board", tint = Color.White) }
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "Close the board", tint = Color.White) }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One button per tool mode, with the selected one tinted magenta.
            for (m in CallBoardView.Mode.entries) {
                IconButton(onClick = { mode.value = m }, enabled = mayDraw) {
                    Icon(m.icon, m.words, tint = if (mode.value == m) LucidMagenta else Color.White)
                }
            }
            for (c in CallBoardView.colors) {
                // A colour is picked on the press itself.
                Box(
                    Modifier
                        .padding(4.dp)
                        .size(26.dp)
                        .background(CallBoardView.color(c), CircleShape)
                        .border(if (color.value == c) 3.dp else 1.dp, if (color.value == c) LucidMagenta else Color.Gray, CircleShape)
                        .semantics { contentDescription = "Colour $c" }
                        .pointerInput(c, remember(c) { ColorTapHandler(c, color) }),
                )
            }
            // Picking a width only changes what the next stroke uses; strokes already on the board
            // keep their own width.
            for ((name, w) in CallBoardView.widths) {
                TextButton(onClick = { width.value = w }) {
                    Text(name, color = if (width.value == w) LucidMagenta else Color.White, fontSize = 12.sp)
                }
            }
        }
        // While locked, a user who may still draw is the host or the presenter, so they see the
        // first note; everyone else sees the second.
        if (locked) {
            Text(
                if (mayDraw) "The board is locked: only you and the presenter draw." else "The host locked the board.",
                color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
        if (error.isNotEmpty() || shareError.isNotEmpty()) {
            // The board's own error takes precedence; a share failure shows only while the board
            // reports none.
            Text(error.ifEmpty { shareError }, color = callRed, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp))
        }
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).padding(8.dp), contentAlignment = Alignment.Center) {
            val density = LocalDensity.current
            // The available box in pixels goes to fit, which returns the page size; that size is
            // turned back into dp to size the canvas.
            val fitted = with(density) { CallBoardView.fit(Size(maxWidth.toPx(), maxHeight.toPx())) }
            val page = with(density) { Modifier.size(fitted.width.toDp(), fitted.height.toDp()) }
            // One handler per page size and drawing right, so a gesture is not restarted by the
            // recompositions it causes.
            val gestures = remember(mayDraw, fitted) { DrawGestureHandler(mayDraw, fitted, board, mode, drawing, color, width, textAt) }
            Canvas(
                page
                    .background(Color.White)
                    .semantics { contentDescription = "Whiteboard, ${strokes.size} strokes" }
                    .pointerInput(mayDraw, fitted, gestures),
            ) {
                // Strokes are painted in list order, so later strokes cover earlier ones.
                for (s in strokes) BoardCanvas.draw(s, this)
                drawing.value?.let { BoardCanvas.draw(it, this) }
            }
        }
    }
    // Only the gesture handler is given textAt, so this dialog opens from a tap on the page in
    // text mode.
    textAt.value?.let { at ->
        AlertDialog(
            onDismissRequest = { textAt.value = null; typed = "" },
            title = { Text("Text on the board") },
            text = { OutlinedTextField(value = typed, onValueChange = { typed = it }, label = { Text("Text") }) },
            confirmButton = {
                TextButton(onClick = {
                    val text = typed.trim()
                    if (text.isNotEmpty()) {
                        // A text stroke has one point, the tap position, and takes the current
                        // colour and width; trimmed blank text adds nothing, though the dialog
                        // still closes.
                        board.add(BoardStroke(BoardStroke.newID(), BoardStroke.Tool.text, color.value, width.value, listOf(at), text = text))
                    }
                    textAt.value = null; typed = ""
                }) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { textAt.value = null; typed = "" }) { Text("Cancel") } },
        )
    }
}
