package com.selbelor.meet.views

import android.net.Uri

/// One thing to open: a file, shared text, or a link.
sealed class OpenRequest {
    /**
     * Name travels with the uri to the welcome screen's file loading.
     */
    data class File(
        val uri: Uri,
        val name: String,
    ) : OpenRequest()

    data class Text(val text: String) : OpenRequest()

    data class Link(val uri: Uri) : OpenRequest()
}
