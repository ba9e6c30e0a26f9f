/*
 * Sends breakout_move with the person's principal as target and the room's id.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.BreakoutRoom

suspend fun moveToBreakout(stage: CallStage, person: CallPerson, room: BreakoutRoom) {
    stage.act("breakout_move", mapOf("target" to person.principal, "room" to room.id))
}
