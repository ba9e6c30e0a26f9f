package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.BreakoutRoom

/** Move [person] into [room]. */
suspend fun moveToBreakoutRoom(stage: CallStage, person: CallPerson, room: BreakoutRoom) =
    stage.act("breakout_move", mapOf("target" to person.principal, "room" to room.id))
