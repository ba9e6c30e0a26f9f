package com.selbelor.meet.call

/** Installs the app's audio device, E2EE rules and stage into the captions module's shared seams. */
fun registerMeetingsBridge() {
    com.selbelor.meet.captions.LucidAudioDevice.shared = MeetingsAudioDevice(LucidAudioDevice.shared)
    com.selbelor.meet.captions.CallE2EE.shared = MeetingsCallE2EE
    // The stage is looked up on each sentence, so a later replacement is used.
    com.selbelor.meet.captions.CallStage.shared = com.selbelor.meet.captions.CallStage { sentence -> CallStage.shared.say(sentence) }
}

// One adapter over the shared engine, whichever receiver asks.
val CallEngine.forMeetings: com.selbelor.meet.captions.CallEngine by lazy {
    // Built on first access over whatever CallEngine.shared is then.
    MeetingsCallEngine(CallEngine.shared)
}
