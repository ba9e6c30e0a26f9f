package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

/** Admit everyone in the lobby. */
suspend fun admitAllLobby(stage: CallStage) = stage.admitAll()
