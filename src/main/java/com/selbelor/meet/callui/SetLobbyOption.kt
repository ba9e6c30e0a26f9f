/*
 * Sends the action "lobby_option" with a one-entry map that holds the given mode under the key
 * "mode".
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

internal suspend fun setLobbyOption(stage: CallStage, mode: String) {
    stage.act("lobby_option", mapOf("mode" to mode))
}
