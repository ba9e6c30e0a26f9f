/*
 * Connects the call module to the chat layer by assigning adapters and view factories to the
 * shared hook holders; each factory captures the given model, so every view built later reuses it.
 */
package com.selbelor.meet.call

import com.selbelor.meet.callui.AttendanceReportScreen
import com.selbelor.meet.callui.CallBackgroundPicker
import com.selbelor.meet.callui.RoomsView
import com.selbelor.meet.chat.ChatHooks
import com.selbelor.meet.chat.ChatUIHooks
import com.selbelor.meet.core.MeetModel

/**
 * Registers the call engine and E2EE adapters on [ChatHooks] and the rooms, background-picker
 * and attendance-report views on [ChatUIHooks].
 */
fun registerChatHooks(model: MeetModel) {
    ChatHooks.callEngine = ChatCallEngineAdapter
    ChatHooks.callE2EE = ChatCallE2EEAdapter
    // Each call passes the chat-supplied callback through, alongside the single shared CallEngine
    // instance.
    ChatUIHooks.roomsView = { openBackground: () -> Unit ->
        RoomsView(model, CallEngine.shared, openBackground)
    }
    ChatUIHooks.callBackgroundPicker = { onDismiss: () -> Unit ->
        CallBackgroundPicker(onDismiss = onDismiss)
    }
    // Room and title vary per call, while the model stays fixed at registration.
    ChatUIHooks.attendanceReport = { room: String, title: String, onDismiss: () -> Unit ->
        AttendanceReportScreen(model, room, title, onDismiss)
    }
}
