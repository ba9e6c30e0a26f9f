/*
 * Holds the composable content for AI history as single shared lambda instances, so every use gets
 * the same object instead of a new lambda per composition.
 */
package com.selbelor.meet.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope

internal object ComposableSingletonsChatAIViews {
    @JvmField
    val searchAiHistoryLambda: @Composable () -> Unit = {
        Text("Search AI history")
    }

    @JvmField
    val searchIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, null)
    }

    /**
     * The LazyItemScope receiver means this can only be invoked inside a lazy list item, where it
     * shows an empty-history notice.
     */
    @JvmField
    val noAiHistoryLambda: @Composable LazyItemScope.() -> Unit = {
        ChatUnavailable(
            title = "No AI history",
            icon = Icons.Filled.AutoAwesome,
            description = "Your AI questions and answers appear here."
        )
    }
}
