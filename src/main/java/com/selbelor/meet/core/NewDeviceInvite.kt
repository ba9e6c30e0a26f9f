package com.selbelor.meet.core

import java.io.File
import java.util.UUID

/** An invite for a new device: its label, file, code and id. */
data class NewDeviceInvite(
    val label: String,
    val url: File,
    val code: String,
    val id: UUID = UUID.randomUUID(),
)
