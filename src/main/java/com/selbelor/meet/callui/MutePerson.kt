/*
 * Suspending wrapper that sends the action "mute" with the person's id through the stage's act
 * call.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

internal suspend fun mutePerson(stage: CallStage, person: CallPerson) {
    stage.act("mute", person.id)
}
