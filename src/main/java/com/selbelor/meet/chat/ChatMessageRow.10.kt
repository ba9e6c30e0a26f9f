package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.lucidAccent

// Translation block drawn under a chat message.
// It shows the progress, the translated text, the failure reason or the translate action,
// depending on the translator's state for the message.
@Composable
internal fun ChatTranslationBlock(message: ChatMessage) {
    val translator = ChatTranslator.shared
    // Observe all three so a row recomposes the moment its state lands.
    translator.statesFlow.collectAsState().value
    translator.hiddenFlow.collectAsState().value
    translator.version.collectAsState().value

    val sub = MaterialTheme.colorScheme.onSurfaceVariant
    // This is read after the collections above, so every emission recomposes the row and this
    // state is read again.
    val state = translator.state(message)
    when {
        state == ChatTranslator.State.working -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
            )
            Text("Translating...", style = MaterialTheme.typography.bodySmall, color = sub)
        }
        // A finished translation that the user hid falls through to the else branch, which offers
        // Translate again.
        state is ChatTranslator.State.done && !translator.isHidden(message) -> {
            val value = state.value
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                HorizontalDivider()
                Text(
                    text = ChatTranslateRules.label(value.from),
                    style = MaterialTheme.typography.bodySmall,
                    color = sub,
                )
                Text(text = value.text)
                Text(
                    text = "Show original",
                    modifier = Modifier.clickable(role = Role.Button) {
                        translator.showOriginal(message)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = lucidAccent,
                )
            }
        }
        // A failure shows only its reason. No Translate action appears while this state holds.
        state is ChatTranslator.State.failed -> {
            Text(text = state.why, style = MaterialTheme.typography.bodySmall, color = sub)
        }
        else -> if (translator.offers(message)) {
            Text(
                text = "Translate",
                modifier = Modifier.clickable(
                    onClickLabel = "Shows this message in ${ChatTranslateRules.languageName(translator.target)}",
                    role = Role.Button,
                ) { translator.request(message) },
                style = MaterialTheme.typography.bodySmall,
                color = lucidAccent,
            )
        }
    }

    // Runs the translation once the message has been put into the working state.
    val working = state == ChatTranslator.State.working
    // Keyed on id and text as well, so a new message or edited text restarts the run. When working
    // turns false or the row leaves composition, the running coroutine is cancelled.
    LaunchedEffect(working, message.id, message.text) {
        if (working) translator.run(message)
    }
}
