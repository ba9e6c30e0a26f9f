/*
 * Sends each uri in list order, one after another, wrapping every send in its own attachButtonRun
 * call with the shared error state.
 */
package com.selbelor.meet.files

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ImportAll(
    private val uris: List<Uri>,
    private val files: FileTransfer,
    private val context: Context,
    private val errorState: MutableState<String?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        for (uri in uris) {
            attachButtonRun(errorState) { ImportSend(files, uri, context)() }
        }
    }
}
