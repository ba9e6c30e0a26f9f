package com.selbelor.meet.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/* Grouped settings forms: a section is an optional small header, its rows on a rounded card and an
   optional footer under the card. The card gives the rows their side inset, so a row adds only
   vertical padding. */

/** A grouped section. An empty title or footer is left out like a null one. */
@Composable
fun FormSection(
    title: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        if (!title.isNullOrEmpty()) {
            Text(
                title.uppercase(),
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), content = content)
        }
        if (!footer.isNullOrEmpty()) {
            Text(
                footer,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** A [FormSection] as one item of a lazy list. */
fun LazyListScope.formSection(
    title: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    item { FormSection(title, footer, content) }
}

/**
 * A row that is a button as a whole: the title in the given colour and, when set, a trailing value
 * at the end. A disabled row is drawn at 40% alpha and ignores taps.
 */
@Composable
fun FormRow(
    title: String,
    trailing: String? = null,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.primary,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = if (enabled) color else color.copy(alpha = 0.4f))
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            Text(
                trailing,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** The same row named by its label, for a single action drawn in its own colour. */
@Composable
fun FormRow(label: String, color: Color, onClick: () -> Unit) =
    FormRow(title = label, color = color, onClick = onClick)

/** Small explanatory text in a section, muted unless given a colour. */
@Composable
fun Footnote(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 6.dp),
        color = color,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** A read-only row: the label at the start and its value at the end. */
@Composable
fun LabeledContent(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The thin line between form rows. */
@Composable
fun FormDivider() {
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
