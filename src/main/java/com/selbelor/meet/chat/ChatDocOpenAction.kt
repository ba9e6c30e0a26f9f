/*
 * Click action that opens a document by writing the summary's doc id into the shared open-document
 * state.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState

private class ChatDocOpenAction(
    private val s: ChatDocsStore.Summary,
    private val openDoc: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { openDoc.value = s.doc }
}
