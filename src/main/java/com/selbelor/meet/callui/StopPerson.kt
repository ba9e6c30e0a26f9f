/*
 * Suspending wrapper that sends the action "stop" with the person's id through the stage's act
 * call.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

internal suspend fun stopPerson(stage: CallStage, person: CallPerson) {
    stage.act("stop", person.id)
}
