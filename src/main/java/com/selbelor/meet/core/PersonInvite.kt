package com.selbelor.meet.core

import java.io.File
import java.time.Instant
import java.util.UUID

/** One issued invitation, valid until [expires]. */
data class PersonInvite(
    val name: String,
    val email: String,
    val url: File,
    val code: String,
    val expires: Instant,
    val id: UUID = UUID.randomUUID(),
)
