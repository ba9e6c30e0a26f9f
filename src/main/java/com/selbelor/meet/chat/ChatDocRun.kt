package com.selbelor.meet.chat

/** One formatted text run with its marks. */
data class ChatDocRun(val text: String, val marks: Map<String, YAny>)
