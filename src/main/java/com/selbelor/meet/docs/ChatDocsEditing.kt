package com.selbelor.meet.docs

/**
 * UI gate for editing in Docs; only the UI that sends edits consults it.
 */
object ChatDocsEditing {
    /** Editing is on. */
    const val enabled: Boolean = true
}
