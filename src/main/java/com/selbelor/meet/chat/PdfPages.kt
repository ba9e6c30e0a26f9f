package com.selbelor.meet.chat

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import kotlin.math.max

/**
 * `PdfRenderer` is the one-page-at-a-time reader Android ships; both it and the file descriptor
 * are closed exactly once, the renderer first.
 */
internal class PdfPages @Throws(IOException::class) constructor(file: File) {
    /**
     * If the file cannot be opened, the IOException reaches the caller before any renderer exists.
     */
    private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val renderer = try {
        PdfRenderer(fd)
    } catch (error: Exception) {
        // An unreadable PDF must not leak the descriptor; the error still goes to the caller.
        fd.close()
        throw error
    }
    /**
     * One lock serializes rendering and closing, because PdfRenderer allows one open page at a
     * time and must not close mid-render.
     */
    private val lock = Any()
    private var closed = false

    /**
     * Read once, so count stays usable after close.
     */
    val count: Int = renderer.pageCount

    /** A page scaled to [width] pixels wide, or null once the viewer has been closed. */
    fun render(index: Int, width: Int): Bitmap? = synchronized(lock) {
        if (closed) null else renderPage(index, width)
    }

    fun close() {
        synchronized(lock) {
            // A second close does nothing.
            if (closed) return
            closed = true
            renderer.close()
            fd.close()
        }
    }

    /**
     * use closes the page even if rendering throws, which has to happen before the next openPage.
     */
    private fun renderPage(index: Int, width: Int): Bitmap = renderer.openPage(index).use { page ->
        val targetWidth = width.coerceIn(1, 2048)
        // Clamped to 1..2048 pixels wide. A 612x792 page at 1080 wide gives 1080*792/612 = 1397.
        // Long math avoids overflow, and max(1, ...) avoids dividing by zero.
        val height = max(1, (targetWidth.toLong() * page.height / max(1, page.width)).toInt())
        val bitmap = Bitmap.createBitmap(targetWidth, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE) // transparent pages should read as paper
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        bitmap
    }
}
