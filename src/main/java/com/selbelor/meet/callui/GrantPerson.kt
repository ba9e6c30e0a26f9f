package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

/** Sends the "grant" action for [person]. */
suspend fun grantPerson(stage: CallStage, person: CallPerson) = stage.act("grant", person.id)
