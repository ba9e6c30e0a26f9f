package com.selbelor.meet.chat

import android.util.Patterns
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.ChatPoll
import com.selbelor.meet.lucidAccent

/**
 * Replaces the poll on the stored message found by conversation key and message id.
 */
private fun messageContentUpdatePoll(store: ChatStore, key: ChatConvKey, message: ChatMessage, updated: ChatPoll) {
    store.update(key, message.id) { m -> m.poll = updated }
}

@Composable
private fun MessageText(message: ChatMessage, color: Color) {
    val store = observedChat()
    val accent = lucidAccent
    val segments = ChatEmojiText.segments(message.text, store.knownEmoji)
    val images = HashMap<String, InlineTextContent>()
    val annotated = if (segments.any { it is ChatEmojiText.Segment.Emoji }) {
        // A message made only of emoji draws them at 28 sp instead of 20; the same size sets the
        // placeholder box.
        val bitmapPside = if (ChatEmojiText.isWhole(segments)) 28.0 else 20.0
        buildAnnotatedString {
            segments.forEach { segment ->
                when (segment) {
                    is ChatEmojiText.Segment.Text -> {
                        append(
                            attributed(
                                segment.text,
                                message,
                                store,
                                accent,
                            ),
                        )
                    }
                    is ChatEmojiText.Segment.Emoji -> {
                        val bmp = emojiImage(store, segment.name, bitmapPside)
                        if (bmp != null) {
                            val id = "emoji:${segment.name}"
                            // The alternate text ":name:" stands in for the image when the text is
                            // copied or read out.
                            appendInlineContent(id, ":${segment.name}:")
                            // Repeated emoji share one id, so only one InlineTextContent is built
                            // per name.
                            if (id !in images) {
                                val image = bmp.asImageBitmap()
                                images[id] = InlineTextContent(
                                    Placeholder(
                                        bitmapPside.sp,
                                        bitmapPside.sp,
                                        PlaceholderVerticalAlign.TextCenter,
                                    ),
                                ) {
                                    Image(
                                        bitmap = image,
                                        contentDescription = ":${segment.name}:",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit,
                                        filterQuality = FilterQuality.Medium,
                                    )
                                }
                            }
                        } else {
                            // Unknown emoji: keep the literal shortcode.
                            append(":${segment.name}:")
                        }
                    }
                }
            }
        }
    } else {
        attributed(message.text, message, store, accent)
    }
    Text(
        text = annotated,
        color = color,
        inlineContent = images,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Detect link spans in the plain message text: URL scheme, bare email, bare host. */
fun chatTextLinks(text: String): List<ChatTextLink> {
    val links = mutableListOf<ChatTextLink>()

    // Explicit scheme. Trailing sentence punctuation is trimmed off the URL.
    val urlPattern = Regex("""[A-Za-z][A-Za-z0-9+.\-]*://[^\s<>"]+""")
    urlPattern.findAll(text).forEach { m ->
        val url = m.value.trimEnd('.', ',', ';', ':', '!', '?', ')', '\'', '"')
        if (url.length > m.value.indexOf("://") + 3) {
            // The span keeps the match start but ends at the trimmed length, so trailing
            // punctuation stays plain text.
            links.add(ChatTextLink(m.range.first, m.range.first + url.length, url))
        }
    }

    // Bare email, before bare-host scanning would also mistake the domain as a link.
    val emailMatcher = Patterns.EMAIL_ADDRESS.matcher(text)
    // Emails are claimed before the bare-host scan so their domain part cannot become a separate
    // web link; a scheme URL already covering the span wins.
    while (emailMatcher.find()) {
        if (chatTextLinksFree(links, emailMatcher.start(), emailMatcher.end()))
            links.add(ChatTextLink(emailMatcher.start(), emailMatcher.end(), "mailto:${emailMatcher.group()}"))
    }

    // Bare host, e.g. "example.com/path".
    val hostMatcher = Patterns.WEB_URL.matcher(text)
    while (hostMatcher.find()) {
        if (!chatTextLinksFree(links, hostMatcher.start(), hostMatcher.end())) continue
        // Skip an email-ish "@host" — the email branch already claimed the whole token.
        if (hostMatcher.start() > 0 && text[hostMatcher.start() - 1] == '@') continue
        var ref = hostMatcher.group()
        if (!"^[A-Za-z][A-Za-z0-9+.\\-]*://".toRegex().containsMatchIn(ref))
            ref = "http://$ref"
        links.add(ChatTextLink(hostMatcher.start(), hostMatcher.end(), ref))
    }
    // The three passes append out of text order, so callers get spans sorted by start.
    return links.sortedBy { it.start }
}

/** True when the span [s, e) overlaps none of the links found so far. */
private fun chatTextLinksFree(links: List<ChatTextLink>, s: Int, e: Int) =
    links.none { s < it.end && e > it.start }

/** Inline URI / bare-email / bare-host links + @mentions; plain body otherwise. */
private fun attributed(
    text: String,
    message: ChatMessage,
    chat: ChatStore,
    accent: Color,
): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first so link and style offsets index straight into it. In the
    // emoji branch this runs per text segment, so offsets and mention search are relative to that
    // segment only.
    append(text)
    val linkStyle = TextLinkStyles(
        style = androidx.compose.ui.text.SpanStyle(
            color = accent,
            textDecoration = TextDecoration.Underline,
        ),
    )
    chatTextLinks(text).forEach { link ->
        addLink(LinkAnnotation.Url(link.url, linkStyle), link.start, link.end)
    }
    val boldRed = androidx.compose.ui.text.SpanStyle(
        color = ChatColors.red,
        fontWeight = FontWeight.Bold,
    )
    val boldAccent = androidx.compose.ui.text.SpanStyle(
        color = accent,
        fontWeight = FontWeight.Bold,
    )
    message.mentions.forEach { uid ->
        val token = "@${chat.displayName(uid)}"
        // Only the first occurrence of "@name" is styled; a mention whose display name is absent
        // from the text gets no style.
        val idx = text.indexOf(token)
        if (idx >= 0) {
            addStyle(
                if (uid == chat.me) boldRed else boldAccent,
                idx,
                idx + token.length,
            )
        }
    }
}
