package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

// Sends the chosen lobby mode as the "lobby_option" action.
internal suspend fun setLobbyMode(stage: CallStage, tag: String) {
    // The tag goes unchanged under the "mode" key of the action payload.
    stage.act("lobby_option", mapOf("mode" to tag))
}
