package com.selbelor.meet.callui

/** A guest's consent choice, held in memory for this run. */
object RoomChatGuestConsent { var stay: String = "" }
