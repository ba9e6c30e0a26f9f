/*
 * Draws one selectable person row in a lazy list and keeps a shared list of picked principals, up
 * to a limit. Content reads the person at the index and checks whether their principal is in
 * picked.value. It then shows the avatar, name, org badge and principal, with a check or an empty
 * circle. A tap calls togglePicked, which writes a new list into picked so that every row reading
 * it recomposes. pickedSemantics reports the same state to accessibility services.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selbelor.meet.lucidAccent
import com.selbelor.meet.core.Person

/**
 * One person row in [ChatPeoplePicker]'s `items` list.
 */
internal class ChatPeoplePickerItem(
    private val items: List<Person>,
    private val limit: Int,
    private val picked: MutableState<List<String>>,
) {
    /**
     * Content is an extension on LazyItemScope so that an items block can call it; index must lie
     * within items, or items[index] throws.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val p = items[index]
        // Reading picked.value during composition makes this row recompose whenever another row's
        // tap replaces the list; people are matched only by principal.
        val isPicked = p.principal in picked.value
        // Tapping anywhere on the row toggles this person's picked state.
        // Role.Checkbox and the picked-state semantics describe the row to
        // accessibility services. ChatOrgBadge sits next to the name.
        val rowMod = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Checkbox) {
                togglePicked(p, limit, picked)
            }
        Row(
            modifier = rowMod
                .semantics(mergeDescendants = false) { pickedSemantics(isPicked) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatPersonAvatar(p.principal, 34.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all leftover width, which keeps the status icon
            // pinned to the row's end.
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(p.name)
                    ChatOrgBadge(p.principal)
                }
                Text(
                    p.principal,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A null contentDescription suits this icon because the row's semantics already
            // describe the picked state.
            Icon(
                if (isPicked) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (isPicked) lucidAccent else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Pick [p], or unpick them when already picked; no more than [limit] people are picked. */
private fun togglePicked(p: Person, limit: Int, picked: MutableState<List<String>>) {
    // Unpicking is always allowed, even at the limit. For example, with limit 2 and ["a","b"],
    // tapping "c" leaves the list unchanged and tapping "a" gives ["b"].
    picked.value = if (p.principal in picked.value) picked.value - p.principal
    else if (picked.value.size < limit) picked.value + p.principal
    else picked.value
}

/** The row's picked state, as accessibility services read it. */
private fun SemanticsPropertyReceiver.pickedSemantics(isPicked: Boolean) {
    selected = isPicked
    // These plain strings are what accessibility services announce for the row's state.
    stateDescription = if (isPicked) "Selected" else "Not selected"
}
