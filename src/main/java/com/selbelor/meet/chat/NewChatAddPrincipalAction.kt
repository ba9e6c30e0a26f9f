/*
 * Binds one person to a no-argument action that passes their principal to add.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.Person

private class NewChatAddPrincipalAction(
    private val add: (String) -> Unit,
    private val person: Person,
) : () -> Unit {

    override fun invoke() {
        add(person.principal)
    }
}
