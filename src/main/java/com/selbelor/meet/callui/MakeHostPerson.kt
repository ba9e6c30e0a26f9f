package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

/** Makes [person] host. */
suspend fun makeHostPerson(stage: CallStage, person: CallPerson) = stage.act("make_host", person.id)
