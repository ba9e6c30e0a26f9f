/*
 * Six fixed accent colours, built from packed ARGB longs and shared through one singleton object.
 */
package com.selbelor.meet.chat

import androidx.compose.ui.graphics.Color

/**
 * Chat accent colours.
 */
object ChatColors {
    val orange = Color(0xFFFF9F0A)
    val purple = Color(0xFFBF5AF2)
    val green = Color(0xFF30D158)
    val red = Color(0xFFFF453A)
    val yellow = Color(0xFFFFD60A)
    val blue = Color(0xFF0A84FF)
}
