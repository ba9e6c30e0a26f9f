/*
 * Contract for reporting a call's lifecycle to the system (incoming, outgoing connecting and
 * connected, updates, endings) and for forwarding CallAction commands with a completion callback.
 */
package com.selbelor.meet.notify

import java.util.UUID

/**
 * Reports call state to the system and forwards call commands.
 */
interface CallProviding {
    fun observedCalls(): Set<UUID>
    fun reportNewIncomingCall(uuid: UUID, update: CallUpdate, completion: (Throwable?) -> Unit)
    fun reportOutgoingCallStartedConnecting(uuid: UUID)
    fun reportOutgoingCallConnected(uuid: UUID)
    fun reportCallEnded(uuid: UUID, reason: CallEndedReason)
    fun request(action: CallAction, completion: (Throwable?) -> Unit)
    fun reportCallUpdated(uuid: UUID, update: CallUpdate)
    val reportsEveryPush: Boolean
}
