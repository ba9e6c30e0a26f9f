package com.selbelor.meet.callui

import androidx.compose.ui.graphics.Color

/**
 * Fixed call colours, the same red and green as the chat accents: red for leaving, declining and
 * removing, green for answering and calls in progress. They do not follow the theme.
 */
val callRed = Color(0xFFFF453A)
val callGreen = Color(0xFF30D158)

/** The red under the name the rooms view's singletons use. */
@get:JvmName("callRedColor")
val CallRed = callRed
