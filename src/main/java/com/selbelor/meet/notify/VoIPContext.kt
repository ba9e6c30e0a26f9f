package com.selbelor.meet.notify

/** Everything the decision needs as input. [personKey] may be absent. */
data class VoIPContext(
    var personKey: ByteArray?,
    var sealKey: (String) -> PushSealKey?,
    var callState: NotifyCallState?,
    var fallbackDevice: String,
    var settledHow: (String) -> String?,
    var recordReplay: (String) -> Boolean,
)
