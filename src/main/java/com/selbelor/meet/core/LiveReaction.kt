package com.selbelor.meet.core

import java.util.UUID

/** A live emoji reaction: the emoji, the sender's name, its lane, and a unique id. */
data class LiveReaction(val emoji: String, val name: String, val lane: Double, val id: UUID = UUID.randomUUID())
