/*
 * Replaces the background of each camera frame while keeping the person. Each frame is converted
 * from I420 to ARGB, and a half-scale copy is segmented by ML Kit. The frame is then blended per
 * pixel with a stage, using the mask score as alpha, and the result is converted back to I420. The
 * stage is either a cached, fitted picture or a box blur of the frame itself. The mask, the frame
 * counter, the failure flag and the fitted-picture cache persist between calls. Once segmentation
 * throws, every later call returns null.
 */
package com.selbelor.meet.call

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame

/**
 * Blurs or replaces the background behind the person in a camera frame, using ML Kit selfie
 * segmentation.
 *
 * The model's own scores become the alpha channel directly, so the backdrop blends softly into the
 * person instead of being cut along a hard threshold. Frames without a mask are dropped.
 */
class BackgroundEffect {

    /**
     * Created on the first segmentation, in stream mode.
     */
    private val segmenter by lazy {
        Segmentation.getClient(
            SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.STREAM_MODE).build(),
        )
    }

    /**
     * Once true, apply returns null for every frame, so callers can stop routing frames here.
     */
    val hasFailed: Boolean get() = failed

    /**
     * Scores are stored row-major, maskWidth by maskHeight, in the upright orientation ML Kit was
     * given, and read as my * maskWidth + mx.
     */
    private var mask: FloatArray? = null
    private var maskWidth = 0
    private var maskHeight = 0

    /** Counts frames; the mask is refreshed on every other frame and reused in between. */
    private var frame = 0

    /** Set once segmentation throws; the effect then stays off. */
    private var failed = false

    /** The picture in play, fitted to the current frame and rotation. See [fit]. */
    private var fittedRotation = -1
    private var fittedHeight = 0
    private var fittedImage: IntArray? = null
    private var fittedSource: Bitmap? = null
    private var fittedWidth = 0

    /**
     * Returns a new I420 buffer, or null when disabled, when toI420 yields nothing, or when
     * segmentation throws. Only the converted I420 copy is released here, never the input buffer.
     */
    fun apply(buffer: VideoFrame.Buffer, rotation: Int, backdrop: Bitmap?): VideoFrame.Buffer? {
        if (failed) return null          // And it stays null
        frame++

        val i420 = buffer.toI420() ?: return null
        val width = i420.width
        val height = i420.height
        val argb = try {
            i420.toArgb()
        } finally {
            i420.release()
        }

        // The counter is bumped before this test, so calls 1, 2, 4, 6… segment and calls 3, 5, 7…
        // reuse the previous mask.
        if (mask == null || frame % 2 == 0) {
            try {
                val src = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                // The segmenter runs on a half-scale copy of the frame.
                val small = Bitmap.createScaledBitmap(src, max(1, width / 2), max(1, height / 2), true)
                // For a 1x1 or 2x2 frame the scaled size equals the source, and the same bitmap
                // may come back, so recycling it then would destroy the input.
                if (small !== src) src.recycle()
                // Tasks.await blocks the calling thread. On the main thread it throws, which lands
                // in the catch and disables the effect for good.
                val result = Tasks.await(segmenter.process(InputImage.fromBitmap(small, rotation)))
                small.recycle()
                val values = FloatArray(result.width * result.height)
                // The mask buffer holds one float per mask pixel in native byte order.
                result.buffer.order(ByteOrder.nativeOrder()).asFloatBuffer().get(values)
                mask = values
                maskWidth = result.width
                maskHeight = result.height
            } catch (_: Exception) {
                failed = true
                return null          // Never trust a frame it has not segmented
            }
        }
        val matte = mask ?: return null

        // The stage is always width * height pixels in frame orientation, so it indexes like argb.
        val stage = backdrop?.let { fit(it, width, height, rotation) } ?: blurred(argb, width, height)
        // Mask dimensions refer to the upright image; for example, a 640x480 frame at 90 degrees
        // is 480x640 upright.
        val upright = if (rotation == 90 || rotation == 270) height to width else width to height

        // These factors scale upright coordinates to mask coordinates; for example, a 240x320 mask
        // over a 480x640 upright image gives 0.5 on both axes.
        val sx = maskWidth.toFloat() / upright.first
        val sy = maskHeight.toFloat() / upright.second
        val out = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            // Map each frame pixel to the upright image the mask was computed on.
            val ux: Int
            val uy: Int
            when (rotation) {
                // For example, with width 640 and height 480, frame pixel (0,0) maps to upright
                // (479,0).
                90 -> {
                    ux = height - 1 - y
                    uy = x
                }
                180 -> {
                    ux = width - 1 - x
                    uy = height - 1 - y
                }
                270 -> {
                    ux = y
                    uy = width - 1 - x
                }
                else -> {
                    ux = x
                    uy = y
                }
            }
            // The clamp guards the last column and row against float rounding past the mask edge.
            val mx = min(maskWidth - 1, (ux * sx).toInt())
            val my = min(maskHeight - 1, (uy * sy).toInt())
            // The clamp keeps the blend within 0..255. Alpha 1 keeps the camera pixel and alpha 0
            // shows the stage.
            val alpha = matte[my * maskWidth + mx].coerceIn(0f, 1f)
            val i = y * width + x
            out[i] = blend(foreground = argb[i], background = stage[i], alpha = alpha)
        }
        return fromArgb(out, width, height)
    }

    /**
     * Mixes each channel linearly and always returns an opaque pixel. For example, foreground red
     * 200, background 100 and alpha 0.25 give 125.
     */
    private fun blend(foreground: Int, background: Int, alpha: Float): Int {
        val inverse = 1 - alpha
        val r = ((foreground shr 16 and 0xFF) * alpha + (background shr 16 and 0xFF) * inverse).roundToInt()
        val g = ((foreground shr 8 and 0xFF) * alpha + (background shr 8 and 0xFF) * inverse).roundToInt()
        val b = ((foreground and 0xFF) * alpha + (background and 0xFF) * inverse).roundToInt()
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * The picture in play, aspect-filled to the upright frame and rotated into frame orientation.
     * The result is cached until the picture, the frame size or the rotation changes.
     */
    private fun fit(picture: Bitmap, width: Int, height: Int, rotation: Int): IntArray {
        // The picture is compared by reference, so changing pixels inside the same Bitmap does not
        // refresh the cache.
        fittedImage?.let { cached ->
            if (fittedSource === picture && fittedWidth == width && fittedHeight == height && fittedRotation == rotation) return cached
        }
        val upright = if (rotation == 90 || rotation == 270) height to width else width to height
        // The returned scale and offsets are applied as scale-then-translate when drawing the
        // picture onto the upright canvas.
        val transform = CallBackgrounds.aspectFill(
            CGSize(picture.width.toDouble(), picture.height.toDouble()),
            CGSize(upright.first.toDouble(), upright.second.toDouble()),
        )
        val fitted = Bitmap.createBitmap(upright.first, upright.second, Bitmap.Config.ARGB_8888)
        Canvas(fitted).drawBitmap(
            picture,
            Matrix().apply {
                postScale(transform.sx.toFloat(), transform.sy.toFloat())
                postTranslate(transform.tx.toFloat(), transform.ty.toFloat())
            },
            Paint(Paint.FILTER_BITMAP_FLAG),
        )

        val uprightPixels = IntArray(upright.first * upright.second)
        fitted.getPixels(uprightPixels, 0, upright.first, 0, 0, upright.first, upright.second)
        // Recycled once its pixels are copied; only the IntArray is kept.
        fitted.recycle()

        // Rotated once and cached, so later frames reuse it.
        val result = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            // These mappings mirror those in apply. At 90 degrees, frame (x,y) reads upright row x
            // and column height - 1 - y, matching ux and uy there.
            val source = when (rotation) {
                90 -> x * upright.first + (height - 1 - y)
                180 -> (height - 1 - y) * upright.first + (width - 1 - x)
                270 -> (width - 1 - x) * upright.first + y
                else -> y * upright.first + x
            }
            result[y * width + x] = uprightPixels[source]
        }
        fittedSource = picture
        fittedWidth = width
        fittedHeight = height
        fittedRotation = rotation
        fittedImage = result
        return result
    }

    /**
     * A box blur on a quarter-scale copy of the frame, scaled back up by pixel repetition.
     * Everything past the downsample is integer.
     */
    private fun blurred(source: IntArray, width: Int, height: Int): IntArray {
        // For example, a 640x480 frame is averaged into 160x120 cells, each from one 4x4 block.
        val sw = max(1, width / 4)
        val sh = max(1, height / 4)
        var r = IntArray(sw * sh)
        var g = IntArray(sw * sh)
        var b = IntArray(sw * sh)
        for (sy in 0 until sh) for (sx in 0 until sw) {
            var rs = 0
            var gs = 0
            var bs = 0
            var n = 0
            for (yy in 0 until 4) for (xx in 0 until 4) {
                val x = sx * 4 + xx
                val y = sy * 4 + yy
                // Edge blocks are partial when a side is not a multiple of 4, so n counts only
                // in-range pixels, and max(1, n) guards the division.
                if (x >= width || y >= height) continue
                val p = source[y * width + x]
                rs += p shr 16 and 0xFF
                gs += p shr 8 and 0xFF
                bs += p and 0xFF
                n++
            }
            r[sy * sw + sx] = rs / max(1, n)
            g[sy * sw + sx] = gs / max(1, n)
            b[sy * sw + sx] = bs / max(1, n)
        }

        // One scratch array serves all three channels; each horizontal pass overwrites it
        // completely.
        var tmp = IntArray(sw * sh)
        val radius = 3
        for (arr in arrayOf(r, g, b)) {
            // Three separable box passes approximate a Gaussian. Each vertical pass writes back
            // into arr, so the blurred channel ends there.
            repeat(3) {
                boxPass(arr, tmp, sw, sh, radius, horizontal = true)
                boxPass(tmp, arr, sw, sh, radius, horizontal = false)
            }
        }

        val full = IntArray(width * height)
        for (y in 0 until height) {
            // The clamp covers trailing pixels. For example, with width 642, sw is 160, and x =
            // 641 gives 160, clamped to 159.
            val sy = min(sh - 1, y / 4)
            for (x in 0 until width) {
                val sx = min(sw - 1, x / 4)
                full[y * width + x] = (0xFF shl 24) or (r[sy * sw + sx] shl 16) or (g[sy * sw + sx] shl 8) or b[sy * sw + sx]
            }
        }
        return full
    }

    /**
     * Keeps a running window sum per lane. It starts over positions -radius..radius, with
     * out-of-range positions clamped to the edge value. Each step adds the entering sample and
     * drops the leaving one. Division truncates, so a 7-tap window summing 699 yields 99.
     */
    private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int, horizontal: Boolean) {
        val length = if (horizontal) w else h
        val lanes = if (horizontal) h else w
        fun at(lane: Int, pos: Int) = src[
            if (horizontal) lane * w + pos.coerceIn(0, length - 1) else pos.coerceIn(0, length - 1) * w + lane,
        ]
        for (lane in 0 until lanes) {
            var sum = 0
            for (k in -radius..radius) sum += at(lane, k)
            for (p in 0 until length) {
                val out = if (horizontal) lane * w + p else p * w + lane
                dst[out] = sum / (radius * 2 + 1)
                sum += at(lane, p + radius + 1) - at(lane, p - radius)
            }
        }
    }

    private companion object {
        /**
         * Uses BT.601 limited-range conversion. Each U and V sample serves a 2x2 block, hence row
         * / 2 and col / 2.
         */
        fun VideoFrame.I420Buffer.toArgb(): IntArray {
            val w = width
            val h = height
            val y = dataY
            val u = dataU
            val v = dataV
            val ys = strideY
            val us = strideU
            val vs = strideV
            val out = IntArray(w * h)
            for (row in 0 until h) for (col in 0 until w) {
                // For example, Y 16 with U and V at 128 gives black, while Y 235 gives 1.164 *
                // 219, which rounds to 255.
                val yy = (y[row * ys + col].toInt() and 0xFF) - 16
                val uu = (u[(row / 2) * us + (col / 2)].toInt() and 0xFF) - 128
                val vv = (v[(row / 2) * vs + (col / 2)].toInt() and 0xFF) - 128
                val r = (1.164f * yy + 1.596f * vv).roundToInt().coerceIn(0, 255)
                val g = (1.164f * yy - 0.392f * uu - 0.813f * vv).roundToInt().coerceIn(0, 255)
                val b = (1.164f * yy + 2.017f * uu).roundToInt().coerceIn(0, 255)
                out[row * w + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
            return out
        }

        /**
         * This is integer fixed-point conversion, with + 128 rounding before the shift by 8.
         * Chroma is taken from the top-left pixel of each 2x2 block, not averaged.
         */
        fun fromArgb(argb: IntArray, width: Int, height: Int): VideoFrame.Buffer {
            val buffer = JavaI420Buffer.allocate(width, height)
            val y = buffer.dataY
            val u = buffer.dataU
            val v = buffer.dataV
            val ys = buffer.strideY
            val us = buffer.strideU
            val vs = buffer.strideV
            for (row in 0 until height) for (col in 0 until width) {
                val c = argb[row * width + col]
                val r = c shr 16 and 0xFF
                val g = c shr 8 and 0xFF
                val b = c and 0xFF
                // Because shr binds looser than the arithmetic, the whole sum is shifted. For
                // example, white gives (220 * 255 + 128) shr 8 = 219, so Y is 235.
                y.put(row * ys + col, (16 + (66 * r + 129 * g + 25 * b + 128 shr 8)).toByte())
                if (row % 2 == 0 && col % 2 == 0) {
                    u.put((row / 2) * us + col / 2, (128 + (-38 * r - 74 * g + 112 * b + 128 shr 8)).toByte())
                    v.put((row / 2) * vs + col / 2, (128 + (112 * r - 94 * g - 18 * b + 128 shr 8)).toByte())
                }
            }
            return buffer
        }
    }
}
