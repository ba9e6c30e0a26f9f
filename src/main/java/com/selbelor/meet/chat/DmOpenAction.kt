/*
 * A no-argument callback that pushes a conversation route whose key ChatConvKey.dm builds from the
 * person's principal.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.Person

private class DmOpenAction(
    private val push: (ChatRoute) -> Unit,
    private val person: Person,
) : () -> Unit {
    override fun invoke() {
        push(ChatRoute.Conversation(ChatConvKey.dm(person.principal)))
    }
}
