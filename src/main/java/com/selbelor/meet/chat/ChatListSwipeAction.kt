package com.selbelor.meet.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The constructor is private, so no code outside this class can create one.
 */
class ChatListSwipeAction private constructor(val label: String, val icon: ImageVector, val tint: Color, val run: () -> Unit) {
}
