/*
 * Start, Answer and End commands, each keyed by a call UUID, passed to a provider's request
 * method.
 */
package com.selbelor.meet.notify

import java.util.UUID

/** Call command delivered to TelecomCallProvider. */
sealed class CallAction {
    data class Start(val uuid: UUID, val handle: String) : CallAction()
    data class Answer(val uuid: UUID) : CallAction()
    data class End(val uuid: UUID) : CallAction()
}
