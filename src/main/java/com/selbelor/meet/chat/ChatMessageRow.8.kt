package com.selbelor.meet.chat

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.selbelor.meet.core.ChatBridge
import com.selbelor.meet.core.ChatBridgeLink
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage

private fun bridgeLines(message: ChatMessage, key: ChatConvKey, chat: ChatStore): List<String> {
    if (message.bridged.isEmpty()) return emptyList()
    val links = if (key.scope == ChatConvKey.Scope.channel) chat.channels[key.target]?.links ?: emptyList() else emptyList()
    // Keys are sorted so the lines keep a stable order whatever order the map iterates in.
    return message.bridged.keys.sorted().mapNotNull { id ->
        val delivery = message.bridged[id] ?: return@mapNotNull null
        // A delivery with no matching link, including every non-channel conversation, still gets a
        // line, using the platform name for an empty id.
        val platform = links.firstOrNull { it.id == id }?.platformName ?: ChatBridge.platformName("")
        ChatBridgeLink.deliveryLine(delivery, platform)
    }.distinct() // identical lines from several links are shown once
}

@Composable
private fun MenuItem(text: String, icon: ImageVector?, destructive: Boolean = false, onClick: () -> Unit) {
    val colors = if (destructive) MenuDefaults.itemColors(
        textColor = MaterialTheme.colorScheme.error,
        leadingIconColor = MaterialTheme.colorScheme.error,
    ) else MenuDefaults.itemColors()
    DropdownMenuItem(
        text = { Text(text) },
        onClick = onClick,
        leadingIcon = icon?.let { { Icon(it, null) } },
        colors = colors,
    )
}
