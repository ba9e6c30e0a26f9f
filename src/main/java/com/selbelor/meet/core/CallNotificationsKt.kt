@file:JvmName("CallNotificationsKt")

package com.selbelor.meet.core

/** Preference key marking that notification authorization was already requested. */
private const val askedKey = "notifications_asked"
