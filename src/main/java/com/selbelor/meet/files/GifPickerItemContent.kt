/*
 * Renders one cell of a lazy grid of GIFs as a fixed-height box with rounded corners that draws
 * the GIF's preview thumbnail. Tapping the cell runs a pick action for that GIF. The busy and
 * error states are handed to each cell and then to its action. The class keeps the list, clients,
 * scope and dismiss callback so that its grid-scoped invoke can be called once per index.
 */
package com.selbelor.meet.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Grid cell of the GIF picker: a clickable thumbnail that sends the GIF.
class GifPickerItemContent(
    private val items: List<Gif>,
    private val giphy: GiphyClient,
    private val files: FileTransfer,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(i: Int) {
        // An index outside the list throws, so the grid's item count must match items.size.
        val gif = items[i]
        // Clicks are disabled while busy.value is true, and the same busy state is shared by every
        // cell.
        Box(
            modifier = Modifier.height(100.dp).fillMaxWidth().clip(RoundedCornerShape(6.dp))
                .clickable(
                    enabled = !busy.value,
                    onClick = remember(scope, giphy, files, onDismiss, gif) {
                        // The action is rebuilt only when a remember key changes, so recomposing
                        // the same cell keeps the same instance.
                        GifPickAction(gif, scope, giphy, files, onDismiss, busy, error)
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) { GifThumb(giphy, gif.previewURL) }
    }
}
