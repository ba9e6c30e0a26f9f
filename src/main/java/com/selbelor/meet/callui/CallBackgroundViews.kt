/*
 * Shows the in-call background picker and turns taps into background changes on the shared call
 * stage. State comes from two shared objects: `CallStage.shared` supplies the current pick, the
 * org video policy and the org label, and `CallBackgroundLibrary.shared` supplies the user's
 * images and thumbnails. Every row and tile compares itself with one derived `choice` to draw its
 * check mark or border, and every tap writes back through `stage.setBackground` with the
 * background's raw value. While the policy is locked, the same controls are drawn dimmed with
 * clicks disabled. Adding an image goes through the system photo picker and then hands off to
 * `pickBackground` in a coroutine.
 */
package com.selbelor.meet.callui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.call.CallBackground
import com.selbelor.meet.call.CallBackgroundLibrary
import com.selbelor.meet.call.CallBackgrounds
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.call.CallTeamBackground
import com.selbelor.meet.chate2ee.OrgPolicyVideo
import com.selbelor.meet.lucidAccent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 通話中に背景を選ぶ画面。組織のポリシーで背景が固定されている(`locked`)間は
 *  背景を選べない — 選択肢やコントロールは淡色表示(無効)にして見せるだけとし、タイル・行は
 *  タップしても何も起きない。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallBackgroundPicker(onDismiss: (() -> Unit)? = null) {
    // Both objects are process-wide singletons, so this screen reads and writes the same state the
    // call itself uses rather than a copy of its own.
    val stage = CallStage.shared
    val library = CallBackgroundLibrary.shared
    val chosen by stage.background.collectAsState()
    val order by stage.orgVideo.collectAsState()
    val orgName by stage.orgLabel.collectAsState()
    val library_user by library.user.collectAsState()
    library.teamArrived.collectAsState().value // 値は使わず、変化したときに描き直すためだけに読む
    // The `MutableState` holders are kept as values so they can be passed to `pickBackground`; the
    // `by` delegates below only make reading them shorter in this function.
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Marks are drawn from this value, not from `chosen` directly, because it is computed from
    // both the user's pick and the org policy.
    val choice = CallTeamBackground.effective(chosen, order)
    // A null policy counts as unlocked; only an explicit `locked == true` disables the controls.
    val locked = order?.locked == true
    val team = CallTeamBackground.setBy(orgName)
    // This cap of 6 must match the number written in both footer texts of the "Your images"
    // section.
    val canAdd = library_user.size < 6

    // Android のフォトピッカー(システムのダイアログで画像を選ぶ)に行く。自前でファイル
    // ダイアログは持たない。
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The add row stays disabled while adding is true, so a second pick cannot start
        // mid-read. On success the new image becomes the background at once.
        scope.launch { pickBackground(library, stage, addingState, context, uri, noteState) }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("通話の背景") },
                navigationIcon = {
                    if (onDismiss != null) IconButton(onClick = onDismiss) {
                        // The close button appears only when the caller passes `onDismiss`;
                        // without it the bar has no navigation icon.
                        Icon(Icons.Filled.Close, contentDescription = "閉じる")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxWidth()) {
            // When unlocked, the footer explains that the change reaches everyone; when locked, it
            // shows the team text instead.
            item {
                Section(
                    "Background",
                    if (!locked)
                        "Your background changes for everyone as soon as you choose it."
                    else team,
                ) {
                    // 選択肢やコントロールは淡色表示(無効)にして見せるだけとし、タップしても何も起きない。
                    Column(Modifier.alpha(if (locked) 0.4f else 1f)) {
                        // The lambda receives the row's own item, so each row stores its own raw
                        // value, and the stage updates `chosen`, which redraws the check marks.
                        PlainRow(CallBackground.none, "None", Icons.Filled.PersonOutline, choice, !locked) { stage.setBackground(it.raw) }
                        PlainRow(CallBackground.blur, "Blur", Icons.Filled.BlurOn, choice, !locked) { stage.setBackground(it.raw) }
                    }
                }
            }

            // The whole org section is left out of the list unless `offersTeam` accepts the
            // current policy.
            if (CallTeamBackground.offersTeam(order)) {
                item {
                    // The org label doubles as the section header, and the team text is shown
                    // below it only while locked.
                    Section(orgName, if (locked) team else null) {
                        // A one-item list still goes through `TileGrid`, so the team tile gets the
                        // same column width as the other tiles; its thumbnail is looked up by the
                        // policy's team image key.
                        TileGrid(listOf(CallBackground.team to "Team background"), !locked) { (bg, name) ->
                            val thumb = library.teamThumbnail(order?.teamImage ?: "")
                            Tile(bg, name, choice, thumb, !locked) { stage.setBackground(it.raw) }
                        }
                    }
                }
            }

            item {
                Section("Images", null) {
                    // Each built-in entry is paired as (background built from its id, display
                    // name), and `TileGrid` hands each pair to the destructuring tile lambda.
                    TileGrid(CallBackgrounds.builtins.map { CallBackground.builtin(it.id) to it.name }, !locked) { (bg, name) ->
                        Tile(bg, name, choice, library.thumbnail(bg), !locked) { stage.setBackground(it.raw) }
                    }
                }
            }

            item {
                Section(
                    "Your images",
                    if (canAdd) "Up to 6 images. They stay on this phone. Touch and hold one to delete it."
                    else "You can keep up to 6 images. Delete one to add another.",
                ) {
                    Column(Modifier.alpha(if (locked) 0.4f else 1f)) {
                        if (library_user.isNotEmpty()) {
                            // Labels come from list position, so deleting image 1 renumbers the
                            // rest; deleting the image that is chosen first resets the stage to
                            // "none" and only then removes it from the library.
                            TileGrid(library_user.mapIndexed { i, bg -> CallBackground.user(bg.id) to "Your image ${i + 1}" }, !locked) { (bg, name) ->
                                Tile(
                                    bg, name, choice, library.thumbnail(bg), !locked,
                                    onDelete = {
                                        if (choice == CallBackground.user(bg.id)) stage.setBackground("none")
                                        library.delete(bg.id)
                                    },
                                ) { stage.setBackground(it.raw) }
                            }
                        }
                        // Clickability and dimming use the same three conditions (unlocked, below
                        // the cap, not already adding), so the row looks disabled exactly when
                        // taps are ignored.
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(enabled = !locked && canAdd && !adding) {
                                    // `ImageOnly` keeps videos out of the system picker; a
                                    // cancelled pick returns a null uri, which the callback above
                                    // ignores.
                                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                                .alpha(if (!locked && canAdd && !adding) 1f else 0.4f),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.AddPhotoAlternate, null, tint = lucidAccent)
                            Spacer(Modifier.width(12.dp))
                            Text(
                                if (adding) "Adding the image..." else "Add an image...",
                                color = lucidAccent,
                            )
                        }
                        // `note` starts empty and is otherwise only handed to `pickBackground`, so
                        // this red line appears only once that call has set it.
                        if (note.isNotEmpty()) {
                            Text(
                                note,
                                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                                color = Color.Red,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 1つの節。中身はカード1枚の角丸背景に載せる。 */
@Composable
private fun Section(header: String, footer: String?, content: @Composable () -> Unit) {
    // The header sits above a card with rounded corners, and the optional footer sits below it;
    // the outer vertical padding separates one section from the next.
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(
            header,
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // The clip comes before the background so the card fill follows the 12dp rounded corners
        // instead of a plain rectangle.
        Box(
            Modifier.padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceContainer)
        ) {
            Column(Modifier.fillMaxWidth()) { content() }
        }
        if (footer != null) {
            Text(
                footer,
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** 画像のない背景("None" と "Blur")の行。 */
@Composable
private fun PlainRow(item: CallBackground, name: String, icon: ImageVector, choice: CallBackground, enabled: Boolean, onChoose: (CallBackground) -> Unit) {
    // `selected` in the semantics tells accessibility services which row is current, matching the
    // check mark drawn below.
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = enabled) { onChoose(item) }
            .semantics { selected = choice == item }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null)
        Spacer(Modifier.width(12.dp))
        Text(name)
        // The weighted spacer takes up all remaining width, so the check mark always sits at the
        // far end of the row.
        Spacer(Modifier.weight(1f))
        if (choice == item) Icon(Icons.Filled.Check, null, tint = lucidAccent)
    }
}

/** 背景のタイルを簡易グリッドに並べるもの。列数は横幅から決める(タイル幅 140dp、間隔 10dp、
 *  最低1列)。無効時は淡色表示にする。 */
@Composable
private fun <T> TileGrid(items: List<T>, enabled: Boolean, tile: @Composable (T) -> Unit) {
    val tileWidth = 140.dp
    val gap = 10.dp
    BoxWithConstraints(
        Modifier.fillMaxWidth().padding(gap).alpha(if (enabled) 1f else 0.4f)
    ) {
        // `maxWidth` is measured inside the padding; at 360dp, (360 + 10) / (140 + 10) = 2.46,
        // which truncates to 2 columns, and any width under 140dp still gives 1.
        val columns = maxOf(1, ((maxWidth + gap) / (tileWidth + gap)).toInt())
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            // `chunked` splits the items into rows of `columns`; for 5 items in 2 columns that
            // gives rows of 2, 2 and 1.
            items.chunked(columns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    row.forEach { Box(Modifier.weight(1f)) { tile(it) } }
                    // A short last row is filled with weighted spacers, so a lone tile keeps the
                    // same width as tiles in full rows instead of stretching across.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** 画像タイル1つ。有効時はタップで [onChoose] を呼ぶ。選択中のタイルはアクセント色の太い
 *  枠で示す。[onDelete] が非null のときだけ、長押しメニューに削除の項目を出す。 */
@Composable
private fun Tile(item: CallBackground, name: String, choice: CallBackground, thumb: Bitmap?, enabled: Boolean, onDelete: (() -> Unit)? = null, onChoose: (CallBackground) -> Unit) {
    val isChosen = choice == item
    // Each tile remembers its own menu flag, so a long press opens only that tile's menu.
    var menuOpen by remember { mutableStateOf(false) }
    // Long press is wired only when `onDelete` exists; when `enabled` is false, both tap and long
    // press are ignored.
    Column(
        Modifier.fillMaxWidth()
            .combinedClickable(
                enabled = enabled,
                onLongClick = if (onDelete != null) ({ menuOpen = true }) else null,
                onClick = { onChoose(item) },
            )
            .semantics(mergeDescendants = true) {
                // Merging descendants makes a screen reader treat the thumbnail and caption as one
                // item announced by name with its selected state.
                contentDescription = name
                selected = isChosen
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A chosen tile gets a 3dp accent border and others get a 1dp faint gray one; the border
        // is drawn with the same 8dp shape as the clip so the two line up.
        Box(
            Modifier.fillMaxWidth().height(80.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(
                    if (isChosen) 3.dp else 1.dp,
                    if (isChosen) lucidAccent else Color.Gray.copy(alpha = 0.4f),
                    RoundedCornerShape(8.dp),
                )
        ) {
            // Without a thumbnail, a gray box of the same 80dp height stands in, so the rows in
            // the grid stay the same height.
            if (thumb != null) {
                Image(
                    bitmap = thumb.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(80.dp),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(Modifier.fillMaxWidth().height(80.dp).background(Color.Gray.copy(alpha = 0.2f)))
            }
        }
        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        // The menu is composed only for deletable tiles and is anchored to this tile's column.
        if (onDelete != null) {
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The menu is closed before `onDelete` runs, so it does not stay open when the
                // deleted tile leaves the list.
                DropdownMenuItem(
                    text = { Text("削除") },
                    onClick = { menuOpen = false; onDelete() },
                    leadingIcon = { Icon(Icons.Filled.DeleteOutline, null) },
                )
            }
        }
    }
}
