/*
 * Plans breakouts sized to the state's current room count.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.BreakoutState

suspend fun planBreakoutForRooms(stage: CallStage, state: BreakoutState) {
    stage.planBreakout(state.rooms.size)
}
