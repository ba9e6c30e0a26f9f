/*
 * Cleanup returned from a Compose disposable effect: on disposal it closes the store's editor for
 * one document, then clears the host state to null.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ChatDocEditorDisposer<T>(
    private val store: ChatDocsStore,
    private val doc: String,
    private val host: MutableState<T?>,
) : DisposableEffectResult {
    override fun dispose() { store.closeEditor(doc); host.value = null }
}
