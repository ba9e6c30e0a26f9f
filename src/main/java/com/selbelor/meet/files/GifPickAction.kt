/*
 * Holds a chosen gif with its scope, clients, dismiss callback, busy state and error state, so
 * that invoking it calls gifPickerPick with all of them.
 */
package com.selbelor.meet.files

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class GifPickAction(
    private val gif: Gif,
    private val scope: CoroutineScope,
    private val giphy: GiphyClient,
    private val files: FileTransfer,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        gifPickerPick(scope, giphy, files, onDismiss, busy, errorState, gif)
    }
}
