/*
 * Options built without an id each get a new random UUID.
 */
package com.selbelor.meet.chat

import java.util.UUID

object ChatPollComposer {
    data class DraftOption(
        val id: UUID = UUID.randomUUID(),
        val text: String = "",
    )
}
