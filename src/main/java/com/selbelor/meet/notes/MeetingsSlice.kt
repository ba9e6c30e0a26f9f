package com.selbelor.meet.notes

import android.content.Context
import com.selbelor.meet.captions.CallEngine
import com.selbelor.meet.captions.CaptionService
import com.selbelor.meet.captions.CaptionTranslator
import com.selbelor.meet.captions.CatchUpService
import com.selbelor.meet.chat.ChatHooks
import com.selbelor.meet.chate2ee.OrgAIDeviceDecision
import com.selbelor.meet.chate2ee.OrgAIDeviceModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Wires the meetings slice into the running app: creates the shared services and attaches them to a call.
 */
object MeetingsSlice {
    @Volatile private var installed = false
    // App-lifetime scope handed to the meeting log.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Create the services and hand them to their process-wide handles. attach() connects to a call later. */
    fun install(context: Context) {
        // Only the first call takes effect. Later calls return early, whatever context they pass.
        if (installed) return
        installed = true
        // The application context is used because these services live for the whole process.
        val app = context.applicationContext
        CaptionService.install(CaptionService(app))
        CatchUpService.install(CatchUpService(app))
        InRoomRecorder.install(InRoomRecorder(app))
        // The recorder gets the log here and is attached again with the engine in attach().
        InRoomRecorder.shared.attach(MeetingLog.shared)
        // The chat assistant's on-device model hook.
        ChatHooks.onDeviceModel = object : OrgAIDeviceModel {
            override suspend fun unavailable(): String? {
                val a = NotesEngine.check()
                // null means the model can run. Otherwise the caller gets the reason.
                return if (a.isAvailable) null else a.reason
            }
            override suspend fun generate(instructions: String, prompt: String, temperature: Float?): String =
                OnDeviceModel.generate(instructions, prompt, temperature)
        }
        // The org-AI policy: the meeting decision and the record of a result, delegated to the org assistant.
        OrgAIAssistant.shared = object : OrgAIAssistant {
            // The handle is read on every access, so replacing the org assistant takes effect at
            // once.
            private val org get() = com.selbelor.meet.chate2ee.OrgAIAssistant.shared
            override val covered: Boolean get() = org.covered
            override suspend fun meetingDecision(activity: String, prompt: String) = org.meetingDecision(activity, prompt).let {
                // Only a Run decision maps to run = true. The code and sentence are carried over.
                OrgAIAssistant.Decision(it is OrgAIDeviceDecision.Run, it.code, it.sentence)
            }
            override suspend fun meetingRecord(activity: String, question: String, answer: String, prompt: String, outcome: String, code: String) {
                org.meetingRecord(activity, question, answer, prompt, outcome, code)
            }
        }
    }

    /** Connect the services to a call. */
    fun attach(engine: CallEngine) {
        // The log comes before the recorder, and captions before catch-up, because each later
        // service is handed the earlier one.
        MeetingLog.shared.attach(engine, scope)
        InRoomRecorder.shared.attach(engine, MeetingLog.shared)
        CaptionService.shared.attach(engine)
        CatchUpService.shared.attach(engine, CaptionService.shared)
        CaptionTranslator.shared.attach(engine)
    }
}
