package com.selbelor.meet.chat

import android.graphics.Bitmap

// Renders one page, yielding null when rendering fails.
internal fun renderPageOrNull(pages: PdfPages, page: Int, widthPx: Int): Bitmap? =
    try {
        // Only Exception subclasses become null; Errors still propagate.
        pages.render(page, widthPx)
    } catch (e: Exception) {
        null
    }
