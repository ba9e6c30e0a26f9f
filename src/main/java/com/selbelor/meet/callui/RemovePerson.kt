/*
 * Suspending wrapper that sends the action "remove" with the person's id through the stage's act
 * call.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

internal suspend fun removePerson(stage: CallStage, person: CallPerson) {
    stage.act("remove", person.id)
}
