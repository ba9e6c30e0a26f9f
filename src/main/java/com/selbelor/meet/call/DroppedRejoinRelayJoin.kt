/*
 * Joins r with the fourth flag set, using node's relay or null.
 */
package com.selbelor.meet.call

import com.selbelor.meet.core.RelayNode

private suspend fun CallEngine.droppedRejoinRelayJoin(
    node: RelayNode?, r: String, h: Map<String, Any?>?, late: Boolean, large: Boolean,
) {
    join(r, h, late, true, large, node?.relay)
}
