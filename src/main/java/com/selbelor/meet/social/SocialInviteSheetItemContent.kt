/*
 * Draws one invite-list row with the person's name, their principal (plus room when set) and an
 * icon showing whether they are in the shared chosen set. Tapping the row swaps in a new set with
 * them added or removed, so writing the state triggers recomposition.
 */
package com.selbelor.meet.social

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.Person

class SocialInviteSheetItemContent(private val items: List<Person>, private val chosen: MutableState<Set<String>>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this throws.
        val person = items[index]
        // Membership is keyed by principal, so people sharing a principal toggle together.
        val isChosen = chosen.value.contains(person.principal)
        // Tapping a row toggles the person in the chosen set
        Row(modifier = Modifier.fillMaxWidth().clickable {
            // The click uses isChosen as composed. For example, with chosen {p1}, tapping p1 gives
            // {} and tapping p2 gives {p1, p2}.
            chosen.value = if (isChosen) chosen.value - person.principal else chosen.value + person.principal
        }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(person.name)
                // An empty room shows only the principal; otherwise it reads like "p1, in r1".
                Text(if (person.room.isEmpty()) person.principal else "${person.principal}, in ${person.room}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Icon(if (isChosen) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, contentDescription = null, tint = if (isChosen) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
