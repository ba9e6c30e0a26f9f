package com.selbelor.meet.callui

import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallStage

// Sends a mute for every person who isn't muted yet.
internal suspend fun muteAllPeople(stage: CallStage, engine: CallEngine?) {
    // Already muted people are skipped, so only the missing mutes are sent.
    people(stage, engine).forEach { p -> if (!p.muted) stage.act("mute", p.id) }
}
