/*
 * Draws one board stroke into a Compose DrawScope, choosing by the stroke's tool. Pen and
 * highlighter become polylines, shape becomes a rectangle, oval or arrow spanning the first and
 * last points, and text is drawn line by line with a native Paint. Every point is mapped through
 * the current scope size, so the same stroke scales with the canvas, and colors come from
 * CallBoardView.color.
 */
package com.selbelor.meet.callui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.selbelor.meet.core.BoardStroke
import com.selbelor.meet.core.CGPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Rasterizes board strokes. Coordinates are normalized 0..1 against the
 * drawing area's size; width is in thousandths of the canvas width.
 */
object BoardCanvas {
    private fun DrawScope.point(p: CGPoint): Offset = Offset(
        (p.x * size.width).toFloat(),
        (p.y * size.height).toFloat(),
    )

    fun draw(s: BoardStroke, scope: DrawScope) {
        with(scope) {
            val base = CallBoardView.color(s.color)
            // For example, width 3 on a 1000 px wide canvas gives 3 px, and the 1 px floor keeps
            // very thin strokes visible on small canvases.
            val lineWidth = maxOf(1f, (s.width * size.width / 1000.0).toFloat())
            val style = Stroke(width = lineWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)

            when (s.tool) {
                BoardStroke.Tool.pen, BoardStroke.Tool.highlighter -> {
                    // A stroke with no points returns before anything is drawn.
                    val first = s.points.firstOrNull() ?: return
                    val path = Path().apply {
                        val start = point(first)
                        moveTo(start.x, start.y)
                        for (p in s.points.drop(1)) {
                            val o = point(p)
                            lineTo(o.x, o.y)
                        }
                    }
                    drawPath(
                        path = path,
                        color = if (s.tool == BoardStroke.Tool.highlighter) base.copy(alpha = 0.35f)
                        else base,
                        style = style,
                    )
                }
                BoardStroke.Tool.shape -> {
                    // A shape needs a drag start and end, and any points between them are ignored.
                    if (s.points.size < 2) return
                    val startOffset = point(s.points.first())
                    val endOffset = point(s.points.last())
                    // The corners are sorted so that left <= right and top <= bottom, which keeps
                    // the box positive even when dragging up and to the left.
                    val bounds = Rect(
                        minOf(startOffset.x, endOffset.x), minOf(startOffset.y, endOffset.y),
                        maxOf(startOffset.x, endOffset.x), maxOf(startOffset.y, endOffset.y),
                    )
                    val path = Path()
                    // A missing shape falls back to a rectangle.
                    when (s.shape ?: BoardStroke.Shape.rect) {
                        BoardStroke.Shape.rect -> path.addRect(bounds)
                        BoardStroke.Shape.ellipse -> path.addOval(bounds)
                        BoardStroke.Shape.arrow -> {
                            path.moveTo(startOffset.x, startOffset.y)
                            path.lineTo(endOffset.x, endOffset.y)
                            // Arrowhead: two short strokes back from the tip,
                            // sized to the stroke so thick arrows read thick.
                            val angle = atan2(
                                (endOffset.y - startOffset.y).toDouble(),
                                (endOffset.x - startOffset.x).toDouble(),
                            )
                            // For example, a 3 px line gives a 12 px head, and below 2.5 px the 10
                            // px minimum applies.
                            val head = maxOf(10f, lineWidth * 4f)
                            for (side in listOf(-1.0, 1.0)) {
                                // Pointing back along the shaft (angle + π) and turning by ±π/7,
                                // about 25.7°, gives the two wings.
                                val wing = angle + Math.PI - side * Math.PI / 7.0
                                path.moveTo(endOffset.x, endOffset.y)
                                path.lineTo(
                                    endOffset.x + cos(wing).toFloat() * head,
                                    endOffset.y + sin(wing).toFloat() * head,
                                )
                            }
                        }
                    }
                    drawPath(path, base, style = style)
                }
                BoardStroke.Tool.text -> {
                    val first = s.points.firstOrNull() ?: return
                    val text = s.text ?: return
                    if (text.isEmpty()) return
                    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                        this.color = base.toArgb()
                        // The text size is the larger of 10 dp and five line widths.
                        this.textSize = maxOf(density * 10f, lineWidth * 5f)
                    }
                    val origin = point(first)
                    val canvas = drawContext.canvas.nativeCanvas
                    // ascent() is negative, so subtracting it places the top of the first line at
                    // the anchor point instead of its baseline.
                    var y = origin.y - paint.ascent()
                    // Each newline starts a new line one fontSpacing lower, and lines are not
                    // wrapped to the canvas width.
                    for (line in text.split("\n")) {
                        canvas.drawText(line, origin.x, y, paint)
                        y += paint.fontSpacing
                    }
                }
            }
        }
    }
}
