/*
 * Turns canvas gestures into board edits according to the current tool mode, and handles nothing
 * when mayDraw is false. The press and each position change go through updateDrawing, which builds
 * the live stroke in the shared drawing state or erases hit strokes directly. On release, text
 * mode stores the normalized release point in textAt, while other modes clear drawing and add the
 * finished stroke to the board.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.selbelor.meet.call.CallBoard
import com.selbelor.meet.callui.CallBoardView.Mode
import com.selbelor.meet.core.BoardStroke
import com.selbelor.meet.core.CGPoint

/** 画板 Canvas 的绘制手势：按下、拖动、松手。*/
internal class DrawGestureHandler(
    private val mayDraw: Boolean,
    private val fitted: Size,
    private val board: CallBoard,
    private val curMode: State<CallBoardView.Mode>,
    private val drawing: MutableState<BoardStroke?>,
    private val curColor: State<String>,
    private val curWidth: State<Double>,
    private val textAt: MutableState<CGPoint?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!mayDraw) return
        awaitEachGesture {
            // 按下即开始：
            // - 拖动 → 画笔 / 形状 / 橡皮持续动作，松手时把收笔 add 到 board。
            // - mode == .text → 松手处设置 textAt。
            val down = awaitFirstDown()
            val last = down.position
            fun updateDrawing(current: Offset) {
                updateDrawing(fitted, board, last, curMode, drawing, curColor, curWidth, current)
            }
            // The press is drawn first, so a pen stroke starts with one point and a shape starts
            // with two equal points.
            updateDrawing(last)

            var lastPos = last
            do {
                val event = awaitPointerEvent()
                // If the tracked pointer is missing from the event, the gesture ends at the last
                // moved position.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // The release position is recorded but not drawn; only text mode uses it.
                if (!change.pressed) {
                    // up：最后一个位置
                    lastPos = change.position
                    break
                }
                if (change.position != lastPos) {
                    lastPos = change.position
                    updateDrawing(lastPos)
                }
                // Marks each move consumed so other pointer handlers treat it as handled.
                change.consume()
            } while (true)

            // 松手
            if (curMode.value == Mode.text) {
                textAt.value = CallBoardView.normalize(lastPos, fitted)
            } else {
                val cur = drawing.value
                if (cur != null) {
                    // Clearing the live stroke first makes the next press start a new stroke with
                    // a new id.
                    drawing.value = null
                    // 单点笔画：合成第二个点让 polyline 能画成点
                    val finished = if (cur.points.size == 1 && cur.tool != BoardStroke.Tool.shape) {
                        cur.copy(
                            points = cur.points + com.selbelor.meet.core.CGPoint(cur.points[0].x + 0.001, cur.points[0].y),
                        )
                    } else cur
                    board.add(finished)
                }
            }
        }
    }

    /**
     * Runs on the press and on every position change; start is the press position and current the
     * newest one.
     */
    private fun updateDrawing(
        fitted: Size,
        board: CallBoard,
        start: Offset,
        curMode: State<Mode>,
        drawing: MutableState<BoardStroke?>,
        curColor: State<String>,
        curWidth: State<Double>,
        current: Offset,
    ) {
        // Points are stored in normalized coordinates for the fitted size, and the 0.002 and 0.02
        // thresholds below use the same units.
        val cgp = CallBoardView.normalize(current, fitted)
        val m = curMode.value
        when (m) {
            Mode.arrow, Mode.rect, Mode.ellipse -> {
                val shapeKind = when (m) {
                    Mode.arrow -> BoardStroke.Shape.arrow
                    Mode.rect -> BoardStroke.Shape.rect
                    Mode.ellipse -> BoardStroke.Shape.ellipse
                    else -> BoardStroke.Shape.arrow
                }
                val cur = drawing.value
                // The anchor stays at the live shape's first point and the id is reused, so a
                // shape always has exactly two points: anchor and current.
                val first = cur?.points?.firstOrNull() ?: CallBoardView.normalize(start, fitted)
                val curId = cur?.id ?: BoardStroke.newID()
                val c = curColor.value
                val w = curWidth.value
                drawing.value = BoardStroke(
                    id = curId,
                    tool = BoardStroke.Tool.shape,
                    color = c,
                    width = w,
                    points = listOf(first, cgp),
                    shape = shapeKind,
                )
            }
            Mode.pen, Mode.highlighter -> {
                val cur = drawing.value
                if (cur == null) {
                    val newId = BoardStroke.newID()
                    val tool = if (m == Mode.pen) BoardStroke.Tool.pen else BoardStroke.Tool.highlighter
                    // A highlighter stroke is three times the chosen width, e.g. 4.0 becomes 12.0.
                    drawing.value = BoardStroke(
                        id = newId,
                        tool = tool,
                        color = curColor.value,
                        width = if (m == Mode.highlighter) curWidth.value * 3.0 else curWidth.value,
                        points = listOf(cgp),
                    )
                } else {
                    // 过滤亚像素抖动（间距 ≤ 0.002）
                    val last = cur.points.lastOrNull()
                    // E.g. moving from (0.100, 0.100) to (0.101, 0.101) covers about 0.0014, so
                    // that point is dropped.
                    val farEnough = last != null && kotlin.math.hypot(last.x - cgp.x, last.y - cgp.y) > 0.002
                    // Once a stroke has 2000 points, further moves are ignored.
                    if (farEnough && cur.points.size < 2000) {
                        drawing.value = cur.copy(points = cur.points + cgp)
                    }
                }
            }
            Mode.eraser -> {
                // Erasing takes effect on every update and removes at most one stroke within 0.02
                // of the point.
                val hit = board.hit(cgp, 0.02)
                if (hit != null) {
                    board.erase(listOf(hit))
                }
            }
            Mode.text -> Unit      // 文字在松手时才处理
        }
    }
}
