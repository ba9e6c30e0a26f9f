package com.selbelor.meet.files

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Runs PhotoSender for one uri inside attachButtonRun, which gets the error state the caller
 * passed in.
 */
internal class PhotoImport(
    private val context: Context,
    private val uri: Uri,
    private val files: FileTransfer,
    private val errorState: MutableState<String?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        attachButtonRun(errorState) { PhotoSender(context, uri, files)() }
    }
}
