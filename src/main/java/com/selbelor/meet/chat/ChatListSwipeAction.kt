package com.selbelor.meet.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One swipe action of a list row: its label, icon, tint and what it does.
 */
class ChatListSwipeAction(val label: String, val icon: ImageVector, val tint: Color, val run: () -> Unit) {
}
