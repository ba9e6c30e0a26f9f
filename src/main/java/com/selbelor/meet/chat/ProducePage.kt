package com.selbelor.meet.chat

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Body of the page's `produceState`: renders the page on the IO dispatcher, then publishes it.
internal suspend fun ProduceStateScope<Bitmap?>.producePage(
    pages: PdfPages,
    page: Int,
    widthPx: Int,
) {
    // Renders off the main thread; value is set only after rendering finishes.
    value = withContext(Dispatchers.IO) { renderPageOrNull(pages, page, widthPx) }
}
