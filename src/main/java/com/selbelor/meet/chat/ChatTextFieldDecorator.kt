/*
 * Overlays a single-line, ellipsized placeholder at the top-start of a text field while its shared
 * TextFieldState holds no text; the field's inner content is always drawn after it, so the Box
 * stacks the input above the hint.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/**
 * Placeholder overlay shown while [TextFieldState.text] is empty.
 */
internal class ChatTextFieldDecorator(
    private val text: TextFieldState,
    private val placeholder: String,
    private val style: TextStyle,
) : TextFieldDecorator {
    @Composable
    override fun Decoration(inner: @Composable () -> Unit) {
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // Reading the snapshot-backed state text here recomposes this block whenever input
            // goes from empty to non-empty or back.
            if (text.text.isEmpty()) {
                Text(
                    text = placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = style,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            inner()
        }
    }
}
