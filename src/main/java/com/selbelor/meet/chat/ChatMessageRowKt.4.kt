package com.selbelor.meet.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Renders an emoji as its custom image (`:name:` shortcode resolved via [ChatEmojiText]) when one is
 *  available, else as plain text. */
@Composable
fun ChatEmojiGlyph(emoji: String, size: Dp = 20.dp) {
    val store = observedChat()
    // Null if the emoji has no reaction name or the store holds no image for that name; both cases
    // fall through to text.
    val image = ChatEmojiText.reactionName(emoji)?.let { name -> store.emojiUIImage(name) }
    if (image != null) {
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = emoji,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.Medium
        )
    } else {
        // The raw string is shown unchanged here, and the size argument is not applied.
        Text(text = emoji)
    }
}
