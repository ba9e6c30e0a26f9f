package com.selbelor.meet.call

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Call backgrounds: the builtin catalog, user-ID helpers, the procedural
 * recipes and their rasterizer, the aspect-fill transform and the JPEG
 * re-encode policy for user-supplied photos.
 */
object CallBackgrounds {

    /** Canvas size the builtin recipes are drawn at. */
    val size = CGSize(1280.0, 720.0)

    const val userLimit = 6

    /** Byte budget for a re-encoded JPEG. */
    const val maxBytes = 1_500_000

    /**
     * Bounds used by fitted. Media is never scaled past them.
     */
    const val maxWidth = 1920.0
    const val maxHeight = 1080.0

    // MARK: - Catalog

    val builtins: List<CallBuiltinBackground> = listOf(
        CallBuiltinBackground("soft", "Soft gradient"),
        CallBuiltinBackground("dusk", "Dusk"),
        CallBuiltinBackground("slate", "Slate"),
        CallBuiltinBackground("paper", "Paper"),
        CallBuiltinBackground("waves", "Waves"),
        CallBuiltinBackground("grid", "Grid"),
    )

    /** Exactly `[0-9a-f]{16}` — the user-ID grammar. */
    fun validUserID(id: String): Boolean = id.length == 16 && id.all { it in '0'..'9' || it in 'a'..'f' }

    /** A fresh lowercase hex user ID (16 random hex digits). */
    fun newUserID(): String = (0 until 16).joinToString("") { Random.nextInt(16).toString(16) }

    // MARK: - Geometry

    data class Rect(val x: Double, val y: Double, val width: Double, val height: Double) {
        val minX get() = x
        val minY get() = y
        val maxX get() = x + width
        val maxY get() = y + height
        val midX get() = x + width / 2.0
        val midY get() = y + height / 2.0
        /**
         * Inclusive on all edges: a rect equal to this one is contained.
         */
        operator fun contains(r: Rect) = r.minX >= minX && r.minY >= minY && r.maxX <= maxX && r.maxY <= maxY
        infix fun applying(t: Transform) = Rect(x * t.sx + t.tx, y * t.sy + t.ty, width * t.sx, height * t.sy)
    }

    /** Axis-aligned scale plus translation. */
    data class Transform(val sx: Double, val sy: Double, val tx: Double, val ty: Double) {
        companion object { val identity = Transform(1.0, 1.0, 0.0, 0.0) }
    }

    /** Center-cover transform from [source] into [target]: smallest equal scale fully
     *  covering it, with the overflow split evenly on both sides. */
    fun aspectFill(source: CGSize, target: CGSize): Transform {
        if (source.width <= 0 || source.height <= 0) return Transform.identity
        // Example: 1000×500 into 1280×720 gives k = max(1.28, 1.44) = 1.44. The scaled source is
        // 1440×720, so tx = −80 and ty = 0.
        val k = max(target.width / source.width, target.height / source.height)
        val tx = (target.width - source.width * k) / 2.0
        val ty = (target.height - source.height * k) / 2.0
        return Transform(k, k, tx, ty)
    }

    /**
     * Fit a media size into [maxWidth]×[maxHeight]: keep the aspect ratio,
     * downscale-only, floored to whole pixels with a 1px minimum on each axis.
     * Non-positive input -> zero.
     */
    fun fitted(size: CGSize): CGSize {
        if (size.width <= 0 || size.height <= 0) return CGSize.zero
        // Capped at 1, so a small source keeps its size. Example: 4000×3000 gives scale 0.36,
        // which yields 1440×1080.
        val scale = min(1.0, min(maxWidth / size.width, maxHeight / size.height))
        return CGSize(max(1.0, floor(size.width * scale)), max(1.0, floor(size.height * scale)))
    }

    // MARK: - Premultiplied working buffer

    /** Straight (non-premultiplied) RGBA color. */
    private class Rgba(val r: Double, val g: Double, val b: Double, val a: Double = 1.0)

    private fun color(r: Double, g: Double, b: Double, a: Double = 1.0) = Rgba(r, g, b, a)

    private fun put(out: DoubleArray, c: Rgba) {
        out[0] = c.r * c.a; out[1] = c.g * c.a; out[2] = c.b * c.a; out[3] = c.a
    }

    /**
     * Interpolates premultiplied channels, so fading toward a clear color of the same hue fades
     * without darkening.
     */
    private fun mix(out: DoubleArray, c0: Rgba, c1: Rgba, t: Double) {
        val a = c0.a + (c1.a - c0.a) * t
        out[0] = c0.r * c0.a + (c1.r * c1.a - c0.r * c0.a) * t
        out[1] = c0.g * c0.a + (c1.g * c1.a - c0.g * c0.a) * t
        out[2] = c0.b * c0.a + (c1.b * c1.a - c0.b * c0.a) * t
        out[3] = a
    }

    /** Samples a background at a canvas point, writing premultiplied RGBA into `out`. */
    fun interface Recipe { fun at(x: Double, y: Double, out: DoubleArray) }

    private fun linear(x0: Double, y0: Double, c0: Rgba, x1: Double, y1: Double, c1: Rgba) = Recipe { x, y, out ->
        val d = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)
        // Projection of the point onto the gradient axis, clamped so colors hold flat beyond both
        // ends.
        val t = (((x - x0) * (x1 - x0) + (y - y0) * (y1 - y0)) / d).coerceIn(0.0, 1.0)
        mix(out, c0, c1, t)
    }

    private fun glow(cx: Double, cy: Double, radius: Double, c: Rgba): Recipe {
        val clear = Rgba(c.r, c.g, c.b, 0.0)
        return Recipe { x, y, out ->
            val dx = x - cx; val dy = y - cy
            // Fully clear at and beyond [radius].
            mix(out, c, clear, (sqrt(dx * dx + dy * dy) / radius).coerceIn(0.0, 1.0))
        }
    }

    // MARK: - Noise

    /** Gray per-pixel noise, premultiplied, with constant alpha [opacity]. */
    private fun grain(opacity: Double) = Recipe { x, y, out ->
        val g = noise(x, y) * opacity
        out[0] = g; out[1] = g; out[2] = g; out[3] = opacity
    }

    /** Deterministic hash of the integer pixel cell, mapped to 0..1. */
    private fun noise(x: Double, y: Double): Double {
        // Floor before hashing, so every point inside one integer cell gets the same value.
        val h = (floor(x).toLong() * 73856093L) xor (floor(y).toLong() * 19349663L)
        val m = (h xor (h ushr 13)) * 1540483477L
        // Keeps the low 16 bits, so the result lies in 0..1.
        return ((m xor (m ushr 15)) and 0xFFFFL).toDouble() / 65535.0
    }

    // MARK: - Recipes (the six builtins, drawn on the full canvas)

    private fun solid(c: Rgba) = Recipe { _, _, out -> put(out, c) }

    private fun over(top: Recipe, bottom: Recipe): Recipe {
        // One scratch buffer per composite, reused on every sample.
        val b = DoubleArray(4)
        return Recipe { x, y, out ->
            bottom.at(x, y, out); top.at(x, y, b)
            // Source-over in premultiplied space: result = top + bottom × (1 − top alpha). Bottom
            // must go into out first, because out is also the destination.
            val k = 1.0 - b[3]
            for (i in 0 until 4) out[i] = b[i] + out[i] * k
        }
    }

    fun recipe(id: String): Recipe? = when (id) {
        "soft" -> {
            val base = linear(0.0, 0.0, color(0.80, 0.86, 0.98), size.width, size.height, color(0.96, 0.86, 0.92))
            val g1 = glow(size.width * 0.18, size.height * 0.20, 560.0, color(0.78, 0.90, 0.88, 0.70))
            val g2 = glow(size.width * 0.72, size.height * 0.68, 620.0, color(1.0, 1.0, 1.0, 0.55))
            over(g2, over(g1, base))
        }
        "dusk" -> {
            // Starts at canvas max y, which render places at the image top.
            val base = linear(0.0, size.height, color(0.16, 0.12, 0.36), 0.0, 0.0, color(0.93, 0.55, 0.38))
            over(glow(size.width * 0.5, size.height * 0.12, 560.0, color(1.0, 0.78, 0.50, 0.60)), base)
        }
        "slate" -> over(grain(0.05), linear(0.0, size.height, color(0.24, 0.28, 0.33), size.width, 0.0, color(0.12, 0.14, 0.18)))
        "paper" -> over(glow(size.width / 2, size.height / 2, size.width * 0.7, color(1.0, 1.0, 0.98, 0.50)), over(grain(0.06), solid(color(0.94, 0.92, 0.87))))
        "waves" -> {
            val base = linear(0.0, 0.0, color(0.10, 0.38, 0.52), size.width, size.height, color(0.16, 0.56, 0.62))
            over(waves(size.width, size.height), base)
        }
        "grid" -> over(glow(size.width / 2, size.height / 2, size.width * 0.6, color(1.0, 1.0, 1.0, 0.45)), grid())
        else -> null
    }

    private const val rippleAmplitude = 36.0
    private const val rippleWave = 1.6
    private const val rippleWavelength = rippleAmplitude * 2.0
    private const val rippleLine = 0.30 * rippleAmplitude

    private fun waves(w: Double, h: Double): Recipe {
        val ink = color(1.0, 1.0, 1.0, 0.12)
        val clear = color(1.0, 1.0, 1.0, 0.0)
        val cx = w / 2.0
        val cy = h / 2.0
        val reach = 200.0
        return Recipe { x, y, out ->
            val dx = x - cx; val dy = y - cy
            val sx: Double
            val sy: Double
            val d = sqrt(dx * dx + dy * dy)
            // Swirl the sample point around the center, strongest near it.
            if (d < 1100.0) {
                val ramp = 1.0 - d / 1100.0
                val angle = rippleWave * ramp * ramp
                val ca = cos(angle); val sa = sin(angle)
                sx = cx + dx * ca - dy * sa; sy = cy + dx * sa + dy * ca
            } else {
                sx = x; sy = y
            }
            // Warped points more than 200 beyond the canvas draw nothing.
            if (sx < -reach || sy < -reach || sx > w + reach || sy > h + reach) {
                out.fill(0.0)
                return@Recipe
            }
            // Kotlin % keeps the dividend's sign, so adding the modulus once wraps negative
            // coordinates into [0, wavelength).
            val phase = (((sx % rippleWavelength) + rippleWavelength) % rippleWavelength)
            // Distance to the nearest stripe edge, at phase 0, 36 or 72.
            val dist = min(min(phase, abs(phase - rippleAmplitude)), rippleWavelength - phase)
            val on = phase < rippleAmplitude
            // With a line of 10.8, t is 0.5 at an edge and 0 from 10.8 away. Both branches give a
            // 50/50 mix at the edge, so stripes meet without a seam.
            val t = if (rippleLine <= 0.0) 0.0 else ((rippleLine - dist) / (2.0 * rippleLine)).coerceIn(0.0, 0.5)
            if (on) mix(out, ink, clear, t) else mix(out, clear, ink, t)
        }
    }

    private const val squareSize = 48.0
    private const val squareWidth = 2.0

    private fun grid(): Recipe {
        val line = color(0.8, 0.84, 0.9)
        val fill = color(0.95, 0.96, 0.98)
        return Recipe { x, y, out ->
            val sx = ((x % squareSize) + squareSize) % squareSize
            val sy = ((y % squareSize) + squareSize) % squareSize
            put(out, if (sx < squareWidth || sy < squareWidth) line else fill)
        }
    }

    // MARK: - Rasterizer

    /** An 8-bit image, row-major ARGB (top row first). */
    class Image(val width: Int, val height: Int, val argb: IntArray) {
        /**
         * argb holds straight (non-premultiplied) alpha, as written by render.
         */
        fun toBitmap(): Bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Render a builtin id at a multiple of the canvas size (scale >1 oversamples the
     *  recipes). Null for an unknown id or an empty result. */
    fun render(id: String, scale: Double = 1.0): Image? {
        val rgb = recipe(id) ?: return null
        val width = (size.width * scale).roundToInt()
        val height = (size.height * scale).roundToInt()
        if (width <= 0 || height <= 0) return null
        val bytes = IntArray(width * height)
        val src = DoubleArray(4)
        for (py in 0 until height) {
            // Canvas y grows upward: image row 0 samples canvas max y. Samples sit at pixel
            // centers, so at scale 1 and height 720, row 0 reads y = 719.5 and the last row reads
            // y = 0.5.
            val y = (height - py - 0.5) / scale // image top -> canvas max-y
            for (px in 0 until width) {
                val x = (px + 0.5) / scale
                rgb.at(x, y, src)
                val a = src[3].coerceIn(0.0, 1.0)
                // Recipes return premultiplied color, so divide by alpha to get straight ARGB.
                // Fully transparent pixels come out as black with zero alpha.
                val inv = if (a > 0) 1.0 / a else 0.0
                val r = (src[0] * inv).coerceIn(0.0, 1.0)
                val g = (src[1] * inv).coerceIn(0.0, 1.0)
                val b = (src[2] * inv).coerceIn(0.0, 1.0)
                bytes[py * width + px] =
                    ((a * 255.0).roundToInt() shl 24) or
                    ((r * 255.0).roundToInt() shl 16) or
                    ((g * 255.0).roundToInt() shl 8) or
                    (b * 255.0).roundToInt()
            }
        }
        return Image(width, height, bytes)
    }

    /** Bytes of an [Image] in R, G, B, A order. */
    fun pixels(image: Image): ByteArray {
        val out = ByteArray(image.argb.size * 4)
        for ((i, p) in image.argb.withIndex()) {
            // toByte keeps only the low 8 bits, so masking each channel is unnecessary.
            val r = (p ushr 16).toByte()
            val g = (p ushr 8).toByte()
            val b = p.toByte()
            val a = (p ushr 24).toByte()
            out[i * 4] = r; out[i * 4 + 1] = g; out[i * 4 + 2] = b; out[i * 4 + 3] = a
        }
        return out
    }

    /** Re-encode an arbitrary photo as JPEG: fit to the 1920×1080 max (never upscale),
     *  EXIF orientation applied, quality stepped down until at most [maxBytes].
     *  Undecodable input or no fitting quality -> null. */
    fun reencode(data: ByteArray): ByteArray? {
        var bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Decodes bounds only. On failure the width and height are not positive, which the next
        // check catches.
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        val srcW = bounds.outWidth
        val srcH = bounds.outHeight
        if (srcW <= 0 || srcH <= 0) return null

        // Orientation (Android's EXIF path) — dimension-swapping values fit the TRANSPOSED media size.
        val orient = try {
            ExifInterface(ByteArrayInputStream(data)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // ExifInterface orientations from TRANSPOSE (5) through ROTATE_270 (8) swap width and
        // height. Fit the displayed shape, then map the target back to stored axes.
        val oriented = if (orient >= ExifInterface.ORIENTATION_TRANSPOSE) CGSize(srcH.toDouble(), srcW.toDouble()) else CGSize(srcW.toDouble(), srcH.toDouble())
        val fit = fitted(oriented)
        val targetW = (if (orient >= ExifInterface.ORIENTATION_TRANSPOSE) fit.height else fit.width).toInt()
        val targetH = (if (orient >= ExifInterface.ORIENTATION_TRANSPOSE) fit.width else fit.height).toInt()

        // Power-of-two subsample before decoding the full frame, then exact fit + orientation.
        var sample = 1
        // Picks the largest power-of-two sample that keeps both decoded sides at or above the
        // target, so the matrix only ever shrinks. Example: 4000×3000 to 1440×1080 gives sample 2
        // (2000×1500), because 4 would give 1000 < 1440.
        while (srcW / (sample shl 1) >= targetW && srcH / (sample shl 1) >= targetH) sample = sample shl 1
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val m = Matrix().apply {
            // Scale comes first, in stored axes, so the orientation step afterwards only rotates
            // or flips a bitmap that is already the target size.
            postScale(targetW.toFloat() / decoded.width, targetH.toFloat() / decoded.height)
            when (orient) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(-90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(-90f)
            }
        }
        val normalized = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)

        // Tries decreasing qualities and keeps the first result within the budget. Null if even 40
        // is too large.
        for (quality in intArrayOf(85, 70, 55, 40)) {
            val encoded = jpeg(normalized, quality)
            if (encoded != null && encoded.size <= maxBytes) return encoded
        }
        return null
    }

    fun jpeg(image: Bitmap, quality: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        return if (image.compress(Bitmap.CompressFormat.JPEG, quality, out)) out.toByteArray() else null
    }
}
