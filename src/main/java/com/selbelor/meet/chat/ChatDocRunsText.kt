package com.selbelor.meet.chat

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

import com.selbelor.meet.lucidAccent

/** Doc runs as one AnnotatedString: each run's marks become span styles
 *  (strong/em/code by mark name); links with an https, mailto or lucid
 *  scheme are styled in the accent color and underlined. */
object ChatDocRunsText {
    fun safeLink(href: String): Boolean {
        // Lowercased first, so "HTTPS:" matches too; any other scheme, plain http included, gets
        // no link style.
        val h = href.lowercase()
        return h.startsWith("https:") || h.startsWith("mailto:") || h.startsWith("lucid:")
    }

    fun text(runs: List<ChatDocRun>): AnnotatedString = buildAnnotatedString {
        for (run in runs) {
            var style = SpanStyle()
            if (run.marks["strong"] != null) style = style.merge(SpanStyle(fontWeight = FontWeight.Bold))
            if (run.marks["em"] != null) style = style.merge(SpanStyle(fontStyle = FontStyle.Italic))
            if (run.marks["code"] != null) style = style.merge(SpanStyle(fontFamily = FontFamily.Monospace))
            // Null unless the link mark is an object whose href member is text.
            val href = (run.marks["link"] as? YAny.ObjectValue)?.members?.get("href")?.text
            val linkable = href != null && safeLink(href)
            // This only styles the run; no click target is attached, and an unsafe link still
            // shows as plain text.
            if (linkable) style = style.merge(SpanStyle(color = lucidAccent,
                textDecoration = TextDecoration.Underline))
            // Each run gets its own span; a run with no known marks gets an empty style.
            withStyle(style) {
                append(run.text)
            }
        }
    }
}
