/*
 * After a drop, this either stops because another of this user's devices now holds room r, or
 * hands CallRejoin.run the start time, clock, joined check, relay choice, join attempt and failure
 * reporting. Leaving the call at any point stops the work. Only a Lost outcome while still joined
 * ends the call with a notice.
 */
package com.selbelor.meet.call

import com.selbelor.meet.core.RelaySelector
import kotlinx.coroutines.delay

internal suspend fun CallEngine.droppedTask(
    atOnce: Boolean, r: String, why: String, large: Boolean, started: Long,
    h: Map<String, Any?>?, late: Boolean,
) {
    // Waits 1000 plus up to 1500 ms, so between 1 and 2.5 seconds.
    if (!atOnce) delay((1000.0 + Math.random() * 1500.0).toLong())
    if (!_joined.value) return // the call was left while we waited
    // moved, not lost: another of my devices is in this call now
    val mine = model?.identity?.value?.deviceID.orEmpty()
    val elsewhere = model?.myDevices?.value?.firstOrNull {
        it.room == r && it.device.isNotEmpty() && it.device != mine
    }
    if (elsewhere != null) {
        log("call: dropped; my device ${elsewhere.label} is in $r now, not rejoining")
        rejoinTask = null
        leave()
        _notice.value = CallEngine.movedNotice(elsewhere.label)
        return
    }
    log("call: dropped from $r ($why); rejoining${if (large) " as a large call" else ""}")
    val shared = RelaySelector.shared
    val outcome = CallRejoin.run(
        started,
        this::now,
        { _joined.value },
        {
            val presence = model?.presenceState?.value ?: "off"
            val relay = model?.currentRelay
            val nodes = model?.identity?.value?.relayNodes() ?: emptyList()
            CallRejoin.way(h != null, presence, relay, nodes, shared)
        },
        { node -> join(r, h, late, true, large, node?.relay) },
        { node, e -> shared.failed(node, e) },
        { log("call: rejoin of $r: $it; again in 3 s") },
    )
    // Any other outcome, or a call left meanwhile, returns without a notice.
    if (outcome !is CallRejoin.Outcome.Lost || !_joined.value) return
    log("call: rejoin of $r gave up: ${outcome.words}")
    rejoinTask = null
    leave()
    _notice.value = "Lost the call: ${outcome.words}"
}
