/*
 * Returns the content lambda for a lazy grid cell: it looks up the tile at the given index and
 * shows it in a TileMenuBox of fixed height in dp. The tap callback is remembered per onTap and
 * tile, and it passes the tile's id.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbelor.meet.call.CallEngine

// Content of one gallery grid cell: a tile with its menu.
internal fun galleryItemContent(
    items: List<Tile>,
    actions: TileActions,
    onTap: (String) -> Unit,
    height: Float,
    engine: CallEngine,
    pinned: State<String>,
    speaker: State<String>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val t = items[index]
    TileMenuBox(
        key = t.id, actions = actions,
        onTap = remember(onTap, t) { { onTap(t.id) } },
        modifier = Modifier.height(height.dp),
    ) {
        // Reading pinned and speaker values inside this composable lambda makes the cell recompose
        // when either key changes; controls stay hidden in gallery cells.
        TileView(
            engine, t, showControls = false,
            pinnedKey = pinned.value, speakingKey = speaker.value,
        )
    }
}
