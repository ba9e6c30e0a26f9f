package com.selbelor.meet.call

/**
 * True when the shared call stage's media mode is "sfu".
 */
val CallEngine.sfuMedia: Boolean
    get() = CallStage.shared.media.value == "sfu"
