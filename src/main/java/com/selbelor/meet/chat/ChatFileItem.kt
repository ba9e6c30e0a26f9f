/*
 * Shows one chat file in a lazy list as the file card with a small caption of author and time
 * below it. The file is taken from the held list by index, and the author is the file's own sender
 * name or, when that is empty, the store's display name.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatFile

class ChatFileItem(
    private val items: List<ChatFile>,
    private val key: ChatConvKey,
    private val store: ChatStore,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws, so callers must pass indices within its size.
        val file = items[index]
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            ChatFileCard(file, key)
            val author = file.fromName.ifEmpty { store.displayName(file.from) }
            Text(
                text = "$author, ${ChatFormat.listTime(file.ts)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
