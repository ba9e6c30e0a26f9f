package com.selbelor.meet.core

/** Finished notification words handed back through [NotifyWords]. */
data class NotifyText(val title: String, val body: String)
