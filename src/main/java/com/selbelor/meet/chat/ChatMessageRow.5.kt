package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selbelor.meet.lucidAccent
import com.selbelor.meet.core.ChatLinkPreview

import java.net.URI

/**
 * Tappable card for one chat link preview: a left accent bar, then site label, optional title and
 * optional description.
 */
@Composable
private fun PreviewCard(preview: ChatLinkPreview) {
    val uriHandler = LocalUriHandler.current
    val onVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // Shown when the preview carries no site name
    val hostFallback = runCatching { URI(preview.url).host }.getOrNull().orEmpty()
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .clickable(role = Role.Button) {
                // A failure to open the link, such as no app handling the URL, is swallowed so a
                // tap never crashes the chat.
                runCatching { uriHandler.openUri(preview.url) }
            }
            .semantics(mergeDescendants = true) { contentDescription = "Link: ${preview.title}" },
        verticalAlignment = Alignment.Top,
    ) {
        // fillMaxHeight only matches the text column because the row is sized with
        // IntrinsicSize.Min.
        Box(Modifier.width(3.dp).fillMaxHeight().background(lucidAccent))
        Column(
            Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = preview.site.ifEmpty { hostFallback },
                style = MaterialTheme.typography.labelSmall,
                color = onVariant,
            )
            // Empty fields are left out, so spacedBy adds no gap for them.
            if (preview.title.isNotEmpty()) {
                Text(
                    text = preview.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (preview.description.isNotEmpty()) {
                Text(
                    text = preview.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = onVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
