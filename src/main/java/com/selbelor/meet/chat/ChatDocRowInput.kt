package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatKind

/** The fields of one document row. */
data class ChatDocRowInput(
    val seq: Long, val from: String, val device: String, val kind: ChatKind, val payload: CJSON,
    val e: Long, val c: Long, val ts: Double, val mid: String = "")
