/*
 * Admits a lobby guest by passing it to the stage's admit call.
 */
package com.selbelor.meet.call

suspend fun admitLobbyGuest(
    stage: CallStage,
    guest: String,
) {
    stage.admit(guest)
}
