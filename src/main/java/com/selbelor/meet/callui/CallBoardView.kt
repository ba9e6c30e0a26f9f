/*
 * Holds the whiteboard's fixed palette and pen widths, plus helpers that turn touch positions and
 * hex strings into drawing values. It also exports a PNG that replays strokes through BoardCanvas,
 * and defines the drawing modes with their icon, label and shortcut key.
 */
package com.selbelor.meet.callui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixNormal
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import com.selbelor.meet.core.BoardStroke
import com.selbelor.meet.core.CGPoint

import java.io.File
import java.io.FileOutputStream

import kotlin.math.max

/**
 * The board — whiteboard pen colours, widths, drawing modes and PNG export.
 */

object CallBoardView {

    val colors: List<String> = listOf(
        "#111111", "#e53935", "#1e88e5", "#43a047",
        "#fdd835", "#8e24aa", "#ffffff",
    )

    /**
     * Each pair is a display label and a stroke width.
     */
    val widths: List<Pair<String, Double>> = listOf("Thin" to 2.0, "Medium" to 4.0, "Thick" to 8.0)

    /**
     * Returns the largest 16:9 box inside s, with each side at least 1. For example, 2000x900
     * gives width min(2000, 1600) = 1600 and height 900, while 1000x900 gives 1000x562.5.
     */
    fun fit(s: Size): Size {
        val w = minOf(s.width, s.height * 16.0f / 9.0f)
        return Size(max(1.0f, w), max(1.0f, w * 9.0f / 16.0f))
    }

    /**
     * Turns a point into fractions of the board size, clamped to 0..1 so a drag past the edge
     * lands on the edge.
     */
    fun normalize(p: Offset, size: Size): CGPoint =
        CGPoint(
            minOf(1.0, maxOf(0.0, (p.x / size.width).toDouble())),
            minOf(1.0, maxOf(0.0, (p.y / size.height).toDouble())),
        )

    /**
     * Accepts six hex digits, with an optional leading # and surrounding spaces. Any other length,
     * or text that does not parse as hex, falls back to black. For example, "#1e88e5" gives red
     * 0x1e/255, green 0x88/255 and blue 0xe5/255, with full alpha.
     */
    fun color(hex: String): Color {
        var s = hex.trim()
        if (s.startsWith("#")) s = s.substring(1)
        if (s.length != 6) return Color.Black
        val v = s.toLongOrNull(16) ?: return Color.Black
        return Color(
            ((v shr 16) and 0xFF).toInt() / 255f,
            ((v shr 8) and 0xFF).toInt() / 255f,
            (v and 0xFF).toInt() / 255f,
        )
    }

    /** Renders [strokes] onto a white 1600x900 page and saves it as a PNG in the cache directory. */
    fun exportPNG(context: Context, strokes: List<BoardStroke>): File {
        // The fixed 1600x900 page keeps the same 16:9 shape that fit produces.
        val bitmap = ImageBitmap(1600, 900)
        val canvas = Canvas(bitmap)
        val drawScope = CanvasDrawScope()
        val layoutDirection = LayoutDirection.Ltr
        // Density 1 makes one drawing unit equal one bitmap pixel. The white fill comes first so
        // the strokes are painted over an opaque page.
        drawScope.draw(Density(1f), layoutDirection, canvas, Size(1600f, 900f)) {
            drawRect(Color.White)
            for (stroke in strokes) BoardCanvas.draw(stroke, this)
        }
        val dir = File(context.cacheDir, "board").apply { mkdirs() }
        // The name is fixed, so each export overwrites the previous file.
        val file = File(dir, "Whiteboard.png")
        FileOutputStream(file).use { stream ->
            bitmap.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        return file
    }

    /**
     * rawValue is the string form of each mode, and id returns the same value.
     */
    enum class Mode(val rawValue: String) {
        pen("pen"), highlighter("highlighter"), text("text"),
        rect("rect"), ellipse("ellipse"), arrow("arrow"), eraser("eraser");

        val id: String get() = rawValue

        val icon: ImageVector
            get() = when (this) {
                pen -> Icons.Filled.Edit
                highlighter -> Icons.Filled.BorderColor
                text -> Icons.Filled.TextFields
                rect -> Icons.Filled.CropSquare
                ellipse -> Icons.Filled.RadioButtonUnchecked
                arrow -> Icons.Filled.NorthEast
                eraser -> Icons.Filled.AutoFixNormal
            }

        val words: String
            get() = when (this) {
                pen -> "Pen"; highlighter -> "Highlighter"; text -> "Text"; rect -> "Rectangle"
                ellipse -> "Ellipse"; arrow -> "Arrow"; eraser -> "Eraser"
            }

        /**
         * Each mode's shortcut is the first letter of its label, except ellipse, which uses O.
         */
        val key: Key
            get() = when (this) {
                pen -> Key.P; highlighter -> Key.H; text -> Key.T; rect -> Key.R
                ellipse -> Key.O; arrow -> Key.A; eraser -> Key.E
            }
    }
}
