package com.selbelor.meet.chat

import androidx.compose.runtime.DisposableEffectResult

// Closes the document when the PDF preview leaves composition.
internal class PdfPagesDisposable(private val pages: PdfPages) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = pages.close()
}
