/*
 * Hands bytes from participant, plus the atIdentity flag, to received.
 */
package com.selbelor.meet.call

private fun CallEngine.peerMessageTask(data: ByteArray, atIdentity: Boolean, participant: CallPeer) {
    received(data, atIdentity, participant)
}
