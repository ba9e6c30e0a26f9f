/*
 * Invoking it suspends on files.send for the one uri, using the given context.
 */
package com.selbelor.meet.files

import android.content.Context
import android.net.Uri

internal class ImportSend(
    private val files: FileTransfer,
    private val uri: Uri,
    private val context: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        files.send(uri, context)
    }
}
