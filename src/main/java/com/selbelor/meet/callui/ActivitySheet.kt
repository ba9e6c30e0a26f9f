package com.selbelor.meet.callui

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object ActivitySheet {
    /**
     * Share a file through the platform share sheet. The FileProvider URI
     * needs android:grantUriPermissions on its <provider> for clipData-based
     * EXTRA_STREAM share targets to read it back.
     */
    fun share(context: Context, file: File, mime: String, title: String? = null) {
        // The authority must match the provider's declared authority, and the file must sit under
        // one of its configured paths, or getUriForFile throws.
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            setType(mime)
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, title)
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so only Activity contexts can omit it.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
