package com.selbelor.meet.core

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound function reference to MeetModel.Companion.processPhase(). */
internal class ProcessPhaseReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    MeetModel.Companion::class.java,
    "processPhase",
    "processPhase()Lcom/selbelor/meet/core/ScenePhase;",
    0
), Function0<Any?> { override fun invoke(): ScenePhase { return (receiver as MeetModel.Companion).processPhase() } }
