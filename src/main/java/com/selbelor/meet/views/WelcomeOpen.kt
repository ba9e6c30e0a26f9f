package com.selbelor.meet.views

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.Invite
import com.selbelor.meet.core.localizedDescription
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* Loading an invite on the welcome screen, from a file or from bytes (a pasted, shared or scanned
   code). A loaded invite fills fileData, invite and fileName and clears the error; a refused one
   empties them and leaves its words in error. */

/** Reads the invite at [uri] (named [name]) off the main thread, in [scope]. */
fun welcomeOpenUri(
    context: Context,
    scope: CoroutineScope,
    fileData: MutableState<ByteArray?>,
    invite: MutableState<Invite?>,
    fileName: MutableState<String>,
    error: MutableState<String>,
    uri: Uri,
    name: String,
) {
    scope.launch {
        try {
            val read = withContext(Dispatchers.IO) { readInvite { Invite.read(context, uri) } }
            loaded(fileData, invite, fileName, error, read.data, read.invite, name)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            refused(fileData, invite, fileName, error, e)
        }
    }
}

/** Parses [bytes], labelled [label], as an invite or an invite code. */
fun welcomeUse(
    fileData: MutableState<ByteArray?>,
    invite: MutableState<Invite?>,
    fileName: MutableState<String>,
    error: MutableState<String>,
    bytes: ByteArray,
    label: String,
) {
    try {
        loaded(fileData, invite, fileName, error, bytes, Invite.parse(bytes), label)
    } catch (e: Exception) {
        refused(fileData, invite, fileName, error, e)
    }
}

private fun loaded(
    fileData: MutableState<ByteArray?>,
    invite: MutableState<Invite?>,
    fileName: MutableState<String>,
    error: MutableState<String>,
    bytes: ByteArray,
    parsed: Invite,
    name: String,
) {
    fileData.value = bytes
    invite.value = parsed
    fileName.value = name
    error.value = ""
}

private fun refused(
    fileData: MutableState<ByteArray?>,
    invite: MutableState<Invite?>,
    fileName: MutableState<String>,
    error: MutableState<String>,
    e: Exception,
) {
    fileData.value = null
    invite.value = null
    fileName.value = ""
    error.value = e.localizedDescription
}
