/*
 * Chooses the screen from the model's phase: the welcome screen when signed out, the waiting
 * screen during enrolment, and the registered main tabs inside the chat environment when ready.
 * Welcome-screen state lives in a Welcome object held by the root, so open requests that arrive
 * while signed out can fill its fields; once ready, requests go to a collector that reads the
 * registered tab content instead. The selected tab and the stack of pages over You live in the
 * chat store's flows, while Settings keeps its own page choice in local state. The update dialog
 * is drawn after the screen in every phase, and the connection-lost dialog only with the main
 * tabs.
 */
package com.selbelor.meet.views

import android.Manifest
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatEnvironment
import com.selbelor.meet.chat.ChatTab
import com.selbelor.meet.chat.YouRoute
import com.selbelor.meet.core.AppUpdateChannel
import com.selbelor.meet.core.AppVersion
import com.selbelor.meet.core.Invite
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.PasswordSignIn
import com.selbelor.meet.core.SSOTarget
import com.selbelor.meet.core.ThisDevice
import com.selbelor.meet.core.UpdateRequired
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.social.AdminApprovalsView
import com.selbelor.meet.social.AdminInviteView
import com.selbelor.meet.social.AdminSection
import com.selbelor.meet.social.SocialAddDeviceSheet
import com.selbelor.meet.social.SocialInvitesBanner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/* The app's root. Signed out it is the welcome screen: sign in with a username and password or
   with the organization (SSO), or join with an invite from a file, a pasted or shared code or a
   scanned QR code. While an enrolment waits it is the waiting screen with the check code. Signed
   in it is the main tabs the app registered (MainTabsRegistry), with You, its links, settings and
   the admin pages. The update, connection-lost and remove-this-phone dialogs sit over them. */

private val texts = ComposableSingletonsRootView

/** What MainActivity shows: [model]'s phase decides the screen; [openRequests] are the files,
 *  codes and links handed to the app, taken by the welcome screen until this phone is signed in
 *  and by the main tabs after. */
@Composable
fun RootView(model: MeetModel, openRequests: Flow<OpenRequest>) {
    // Each new phase recomposes the root and swaps the whole screen below.
    val phase by model.phase.collectAsState()
    // Kept as a State rather than unwrapped: OpenRequestCollector is handed the State itself,
    // while MainTabs gets its current value.
    val content = MainTabsRegistry.content.collectAsState()
    val context = LocalContext.current
    // Outlives the screens, so a sign-in or enrolment that ends the welcome screen is not
    // cancelled with it.
    val scope = rememberCoroutineScope()
    // Remembered without a key, so the remembered organization and username are read once per
    // RootView composition and the welcome fields survive the welcome screen leaving and coming
    // back.
    val welcome = remember { Welcome(PasswordSignIn.remembered()) }
    // Also a key of the request effect below, so flipping it switches which collector takes the
    // requests.
    val ready = phase == MeetModel.Phase.ready

    // A sign-in made here attaches the chat store to the new account; LucidMeetApplication
    // attached it when the app started signed in.
    LaunchedEffect(model) { model.phase.drop(1).collect { if (it == MeetModel.Phase.ready) ChatDataInit.store.attach(model) } }

    // When ready changes, the running collect is cancelled and a new one starts with the other
    // collector: requests arriving while not ready fill the welcome fields, those arriving when
    // ready go to the main tabs.
    LaunchedEffect(openRequests, ready) {
        if (ready) {
            openRequests.collect(OpenRequestCollector(content))
        } else {
            // Each welcome holder is passed on its own, so the collector writes into the same
            // MutableStates that WelcomeView reads and shows.
            openRequests.collect(
                WelcomeOpenRequestCollector(
                    welcome.passwordFocus, context, scope, welcome.fileData, welcome.invite,
                    welcome.fileName, welcome.error, welcome.signInOrg, welcome.signInUser,
                    welcome.signInPassword, welcome.signInError,
                )
            )
        }
    }

    // Leaving a phase removes that screen and its remembered state; only Welcome and the scope
    // above survive the switch.
    when (phase) {
        MeetModel.Phase.signedOut -> WelcomeView(model, welcome, scope)
        MeetModel.Phase.waiting -> WaitingView(model)
        // The main tabs are composed inside ChatEnvironment, built from the shared chat store and
        // this model.
        MeetModel.Phase.ready -> ChatEnvironment(ChatDataInit.store, model) {
            MainTabs(model, content.value)
        }
    }
    // Outside the when, so the update dialog can appear over any of the three screens.
    UpdateDialog(model)
}

/** The welcome screen's state, kept by the root so that requests reach it while it shows. */
private class Welcome(remembered: Pair<String, String>) {
    /**
     * Attached to the password field in WelcomeView; the open-request collector receives it too.
     */
    val passwordFocus = FocusRequester()
    val fileData = mutableStateOf<ByteArray?>(null)
    val invite = mutableStateOf<Invite?>(null)
    val fileName = mutableStateOf("")
    val error = mutableStateOf("")
    /**
     * The remembered pair is read as organization first, username second.
     */
    val signInOrg = mutableStateOf(remembered.first)
    val signInUser = mutableStateOf(remembered.second)
    /**
     * The password is never pre-filled; it starts empty and is cleared again after a successful
     * sign-in.
     */
    val signInPassword = mutableStateOf("")
    val signInError = mutableStateOf("")

    /** Drops the loaded invite ("Start over"). */
    fun clearInvite() {
        fileData.value = null
        invite.value = null
        fileName.value = ""
        error.value = ""
    }
}

// ── Welcome ─────────────────────────────────────────────────────────────────────────────────

@Composable
private fun WelcomeView(model: MeetModel, w: Welcome, scope: CoroutineScope) {
    val context = LocalContext.current
    // Saved across recreation and starting at this device's label; the same name is used for both
    // sign-in and joining.
    var deviceName by rememberSaveable { mutableStateOf(ThisDevice.label) }
    // Plain remember, so a typed passphrase is lost when the welcome screen leaves or the activity
    // is recreated.
    var passphrase by remember { mutableStateOf("") }
    // Shared by signIn and join, so only one of them can run at a time and repeated taps are
    // ignored while it does.
    var busy by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    val invite = w.invite.value

    // The system picker returns null when the user backs out, and nothing changes then.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            welcomeOpenUri(context, scope, w.fileData, w.invite, w.fileName, w.error, uri, displayName(context, uri))
        }
    }
    // Scanning starts only after the permission is granted; a refusal puts its message into the
    // same error the invite sources show.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanning = true
        else w.error.value = "Lucid Meet needs the camera to scan a code."
    }

    // Runs in the root scope, so the call finishes even when success moves the phase on and
    // removes this screen.
    fun signIn() {
        if (busy) return
        busy = true
        w.signInError.value = ""
        // The password is cleared only after model.signIn returns; on failure it stays so the user
        // can correct it.
        scope.launch {
            try {
                model.signIn(w.signInOrg.value, w.signInUser.value, w.signInPassword.value, deviceName)
                w.signInPassword.value = ""
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope ends the coroutine instead of
                // appearing as a sign-in error.
                throw e
            } catch (e: Exception) {
                w.signInError.value = e.localizedDescription
            }
            // Reached after success and after a reported failure alike, so the buttons come back
            // either way.
            busy = false
        }
    }

    // The invite object is captured when the button is tapped, so the enrolment uses the invite
    // shown then.
    fun join(joining: Invite) {
        if (busy) return
        busy = true
        w.error.value = ""
        scope.launch {
            try {
                model.enroll(joining, passphrase, deviceName)
                // Only a successful enrolment drops the invite and passphrase; after a failure
                // both stay for another try.
                w.clearInvite()
                passphrase = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                w.error.value = e.localizedDescription
            }
            busy = false
        }
    }

    Scaffold(topBar = texts.topBar) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).imePadding()) {
            // The sign-in note gets its own 32 dp side inset, outside any card.
            item { Column(Modifier.padding(horizontal = 32.dp), content = texts.signInNote) }
            item {
                FormSection {
                    OutlinedTextField(
                        value = deviceName,
                        onValueChange = { deviceName = it },
                        label = texts.deviceNameLabel,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // A loaded invite replaces the sign-in form and the invite sources with the invite
            // card.
            if (invite != null) {
                item {
                    // Titled with the name the invite came under (file name or the pasted or
                    // scanned label), with the relay server as footer.
                    FormSection(title = w.fileName.value, footer = invite.relay.server) {
                        // Empty parts are dropped before joining: name "" and email "a@b" give
                        // "a@b", both set give "Ann, a@b".
                        Text(
                            listOf(invite.name, invite.email).filter { it.isNotEmpty() }.joinToString(", "),
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                        // The passphrase field exists only for invites that need one, and the Join
                        // button checks the same flag.
                        if (invite.needsPassphrase) {
                            OutlinedTextField(
                                value = passphrase,
                                onValueChange = { passphrase = it },
                                label = texts.passphraseLabel,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        if (w.error.value.isNotEmpty()) Footnote(w.error.value, color = Color.Red)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Join needs no operation running, a device name that is not empty
                            // after ThisDevice.clean, and a passphrase when the invite needs one.
                            Button(
                                onClick = { join(invite) },
                                enabled = !busy && ThisDevice.clean(deviceName).isNotEmpty() &&
                                    (!invite.needsPassphrase || passphrase.isNotEmpty()),
                                content = texts.joinButtonText,
                            )
                            // Also clears the passphrase, which clearInvite does not own.
                            TextButton(
                                onClick = { w.clearInvite(); passphrase = "" },
                                enabled = !busy,
                                content = texts.startOverButtonText,
                            )
                            if (busy) CircularProgressIndicator(Modifier.size(20.dp))
                        }
                    }
                }
            } else {
                // No invite yet: the username and password form, then the ways to load an invite.
                item {
                    FormSection {
                        // The organization field takes an address, so it uses the URI keyboard
                        // with no capitals or autocorrect.
                        OutlinedTextField(
                            value = w.signInOrg.value,
                            onValueChange = { w.signInOrg.value = it },
                            label = texts.organizationLabel,
                            placeholder = texts.organizationHostPortLabel,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.None,
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Uri,
                            ),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = w.signInUser.value,
                            onValueChange = { w.signInUser.value = it },
                            label = texts.usernameLabel,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.None,
                                autoCorrectEnabled = false,
                            ),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The keyboard's Go key calls the same signIn as the button, so the busy
                        // guard covers both.
                        OutlinedTextField(
                            value = w.signInPassword.value,
                            onValueChange = { w.signInPassword.value = it },
                            label = texts.passwordLabel,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                            keyboardActions = KeyboardActions(onGo = { signIn() }),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().focusRequester(w.passwordFocus),
                        )
                        // Sign-in errors have their own holder, separate from the invite error
                        // shown further down.
                        if (w.signInError.value.isNotEmpty()) Footnote(w.signInError.value, color = Color.Red)
                        TextButton(onClick = { signIn() }, enabled = !busy) {
                            if (busy) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Sign in")
                        }
                    }
                }
                item {
                    FormSection {
                        // Any MIME type is accepted; reading and parsing the chosen file is left
                        // to welcomeOpenUri.
                        FormRow(title = "Open an invite file") { pick.launch(arrayOf("*/*")) }
                        FormRow(title = "Paste invite code") {
                            // No clipboard service, no clip or an empty clip all end as an empty
                            // string.
                            val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
                            val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
                            // The text is trimmed and passed on as UTF-8 bytes, labelled so the
                            // invite card has a title.
                            welcomeUse(w.fileData, w.invite, w.fileName, w.error, text.trim().encodeToByteArray(), "Pasted invite code")
                        }
                        // Asks for the camera permission first; the result callback above opens
                        // the scanner.
                        FormRow(title = "Scan a code") { camera.launch(Manifest.permission.CAMERA) }
                        // Shows invite load errors and the camera refusal message.
                        if (w.error.value.isNotEmpty()) Footnote(w.error.value, color = Color.Red)
                    }
                }
                // The organization sign-in section appears only when SSOTarget.offered is true,
                // and receives the typed device name.
                if (SSOTarget.offered) ssoSignInSection(deviceName)
            }
        }
    }

    // The scanner lives inside the dialog, so closing it, by Cancel, by dismissal or by a code
    // being read, removes the scanner and releases the camera.
    if (scanning) {
        AlertDialog(
            onDismissRequest = { scanning = false },
            title = texts.scanCodeTitle,
            text = {
                InviteScanner { code ->
                    scanning = false
                    // A scanned code takes the same path as a pasted one, with its own title.
                    welcomeUse(w.fileData, w.invite, w.fileName, w.error, code.encodeToByteArray(), "Scanned invite code")
                }
            },
            confirmButton = { TextButton(onClick = { scanning = false }, content = texts.scanCancelButtonText) },
        )
    }
}

// ── Waiting ─────────────────────────────────────────────────────────────────────────────────

/** The enrolment waits for approval: its title and note, and the check code to read to the
 *  administrator; a refusal shows its reason. Cancel or Start over drops it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WaitingView(model: MeetModel) {
    // The enrolment record may be null; then only the progress bar and the Cancel button show.
    val record by model.enrollment.collectAsState()
    val r = record
    // Decides both the text and the bottom button: a refusal shows its reason and Start over
    // instead of the check code and Cancel.
    val refused = r?.state == MeetModel.refused
    Scaffold(topBar = { TopAppBar(title = texts.titleText) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                FormSection {
                    if (r != null) {
                        // A missing issuer is passed as an empty string.
                        Text(
                            PasswordSignIn.waitingTitle(r.signInApproval, r.issuer ?: ""),
                            modifier = Modifier.padding(vertical = 8.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        if (refused) {
                            Text(r.reason, modifier = Modifier.padding(vertical = 6.dp), color = Color.Red)
                        } else {
                            Footnote(PasswordSignIn.waitingNote(r.signInApproval))
                            // The check code shows only once the record has one;
                            // SelectionContainer lets the user select and copy it.
                            r.checkCode?.let { code ->
                                SelectionContainer {
                                    Text(
                                        "Check code: $code",
                                        style = MaterialTheme.typography.titleLarge,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                            }
                        }
                    }
                    // The progress bar shows whenever there is no refusal, including while the
                    // record is still null.
                    if (!refused) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
                }
            }
            item {
                // Both labels run the same startOver; only the wording differs between waiting and
                // refused.
                TextButton(
                    onClick = { model.startOver() },
                    modifier = Modifier.padding(horizontal = 16.dp),
                    content = if (refused) texts.startOverButtonText else texts.cancelRedButtonText,
                )
            }
        }
    }
}

// ── Main tabs ───────────────────────────────────────────────────────────────────────────────

private class Tab(
    val tab: ChatTab,
    val title: String,
    val icon: ImageVector,
    val badge: @Composable () -> Int,
    val screen: @Composable () -> Unit,
)

/** The registered tabs that have content, and You; the chat store keeps which one is open. The
 *  banners sit above the tab bar, the overlay over everything. */
@Composable
private fun MainTabs(model: MeetModel, content: MainTabsContent) {
    val chat = ChatDataInit.store
    /**
     * The store's tab flow is the single source of the selection; tapping a tab writes chat.tab
     * and comes back through this flow.
     */
    val selected by chat.tabFlow.collectAsState()

    // Catch up on reminders and scheduled messages that came due while the app was closed.
    LaunchedEffect(chat) {
        // Keyed on the store, so this catch-up runs once per store, not on every recomposition.
        try {
            runChatLater(chat)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure here is only logged, so the tabs still show.
            model.log("later: ${e.localizedDescription}")
        }
    }

    /**
     * Kept in this order, with every tab whose content is null left out; You is always added, so
     * the list is never empty.
     */
    val tabs = listOfNotNull(
        content.activity?.let { Tab(ChatTab.activity, "Activity", Icons.Outlined.Notifications, content.activityBadge, it) },
        content.chat?.let { Tab(ChatTab.chat, "Chat", Icons.AutoMirrored.Outlined.Chat, content.chatBadge, it) },
        content.calendar?.let { Tab(ChatTab.calendar, "Calendar", Icons.Outlined.CalendarMonth, { 0 }, it) },
        content.calls?.let { Tab(ChatTab.calls, "Calls", Icons.Outlined.Call, { 0 }, it) },
        Tab(ChatTab.you, "You", Icons.Outlined.Person, { youBadge(model, content) }, { YouTab(model, content) }),
    )
    /**
     * If the stored tab is not registered, the first tab shows: with only chat registered the list
     * is Chat, You, and a stored Calendar shows Chat.
     */
    val shown = tabs.firstOrNull { it.tab == selected } ?: tabs.first()

    /**
     * A Box, so the overlay drawn after the scaffold lies over the tab bar and the tab content.
     */
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            // The tabs' own top bars keep clear of the status bar.
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                Column {
                    // From top to bottom above the bar: the app's banners, the invites banner,
                    // then the tab bar itself.
                    content.banners?.invoke()
                    SocialInvitesBanner(model, content.joinedRoom)
                    NavigationBar {
                        // Each tab's badge lambda is composed here on every recomposition of the
                        // bar, and a count of zero or less shows no badge.
                        tabs.forEach { t ->
                            val count = t.badge()
                            // Compared by identity with shown, so the fallback tab is highlighted
                            // when the stored tab is missing.
                            NavigationBarItem(
                                selected = t === shown,
                                onClick = { chat.tab = t.tab },
                                icon = {
                                    BadgedBox(badge = { if (count > 0) Badge { Text("$count") } }) {
                                        Icon(t.icon, contentDescription = null)
                                    }
                                },
                                label = { Text(t.title) },
                            )
                        }
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) { shown.screen() }
        }
        // Drawn only when the app registered an overlay.
        content.overlay?.invoke()
    }
    /**
     * Part of the main tabs, so the connection-lost dialog can only appear when the phase is
     * ready.
     */
    ConnectionLostDialog(model)
}

/** Badges of You's links, and the approvals waiting for an admin. */
@Composable
private fun youBadge(model: MeetModel, content: MainTabsContent): Int {
    // The admin items count only while the account is an admin.
    val admin by model.isAdmin.collectAsState()
    val items by model.adminItems.collectAsState()
    // Sums each You link's badge and adds the admin items: links with 2 and 1 and an admin with 3
    // items give 6.
    return content.youLinks.sumOf { it.badge() } + if (admin) items.size else 0
}

// ── You ─────────────────────────────────────────────────────────────────────────────────────

/** You, and the page on top of it: the chat store's youPath holds the pages opened from it. */
@Composable
private fun YouTab(model: MeetModel, content: MainTabsContent) {
    val chat = ChatDataInit.store
    // youPath is a stack of routes kept in the chat store; the last entry is the page on top.
    val path by chat.youPathFlow.collectAsState()
    // Pops one page; an empty path shows the You list again.
    val back = { chat.youPath = chat.youPath.dropLast(1) }
    val top = path.lastOrNull()
    // Back is intercepted only while a page is open; on the You list it falls through to the
    // default back handling.
    if (top != null) BackHandler(onBack = back)
    // The app's links are matched by route when the top is not one of the fixed pages.
    val link = content.youLinks.firstOrNull { it.route == top }
    when {
        top == null -> YouList(model, content)
        top == YouRoute.settings -> SettingsView(model, content, back)
        top == YouRoute.devices -> DevicesView(model, back)
        top == YouRoute.about -> AboutView(model, back)
        link != null -> link.screen(back)
        else -> YouList(model, content)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun YouList(model: MeetModel, content: MainTabsContent) {
    val chat = ChatDataInit.store
    val identity by model.identity.collectAsState()
    val presence by model.presenceState.collectAsState()
    val admin by model.isAdmin.collectAsState()
    val items by model.adminItems.collectAsState()
    // Pushes a route onto the store's path, which YouTab then shows on top.
    val open = { route: YouRoute -> chat.youPath = chat.youPath + route }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = texts.youTitle)
        LazyColumn(Modifier.fillMaxSize()) {
            // The name and email card appears only once an identity exists.
            identity?.let { id ->
                item {
                    FormSection {
                        // With no name the email stands in as the heading.
                        Text(id.name.ifEmpty { id.email }, style = MaterialTheme.typography.titleMedium)
                        // Empty parts are dropped before joining with a middle dot.
                        Footnote(listOf(id.email, id.deviceLabel).filter { it.isNotEmpty() }.joinToString(" · "))
                    }
                }
            }
            item {
                FormSection {
                    // presence is shown as the model's text as it is.
                    LabeledContent("Connection", presence)
                    // Offered whenever the session is not online, also after Stop in the
                    // connection-lost dialog.
                    if (presence != "online") FormRow(title = "Reconnect") { model.reconnect() }
                }
            }
            item {
                FormSection {
                    // The app's links come first, in their registered order, before the fixed
                    // rows.
                    content.youLinks.forEach { link -> YouRow(link.icon, link.title, link.badge()) { open(link.route) } }
                    YouRow(Icons.Outlined.Devices, "My devices", 0) { open(YouRoute.devices) }
                    // The Settings badge is the same admin count that youBadge adds to the tab.
                    YouRow(Icons.Outlined.Settings, "Settings", if (admin) items.size else 0) { open(YouRoute.settings) }
                    YouRow(Icons.Outlined.Info, "About", 0) { open(YouRoute.about) }
                }
            }
            // All of the app's extra sections go in as one list item.
            content.youSections?.let { sections -> item { sections() } }
        }
    }
}

@Composable
private fun YouRow(icon: ImageVector, title: String, badge: Int, onClick: () -> Unit) {
    // The whole row is the tap target, with the padding inside the clickable area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        Text(title, Modifier.weight(1f))
        // A badge is drawn only for a count above zero.
        if (badge > 0) Badge { Text("$badge") }
    }
}

/** A page over You: its title, the back arrow, and its body. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubPage(title: String, onBack: () -> Unit, body: @Composable () -> Unit) {
    // The top bar and the body stack in a column; the body sizes itself.
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = onBack, content = texts.backIcon) },
        )
        body()
    }
}

/** Settings: the admin entry (approvals, invite someone), the app's own sections with the pages
 *  they open, the relay address, and removing this phone. */
@Composable
private fun SettingsView(model: MeetModel, content: MainTabsContent, onBack: () -> Unit) {
    // The chosen admin page is saved across recreation; a pushed page is only remembered, since a
    // composable cannot be saved.
    var route by rememberSaveable { mutableStateOf<SettingsRoute?>(null) }
    // A page pushed by the app's settings sections; it is called with a close callback that sets
    // this back to null.
    var pushed by remember { mutableStateOf<(@Composable (() -> Unit) -> Unit)?>(null) }
    var removing by remember { mutableStateOf(false) }
    val page = pushed
    // The admin routes win over a pushed page, and with none of them set the settings list shows.
    when {
        route == SettingsRoute.approvals -> {
            // System back on an admin page returns to the settings list rather than leaving
            // Settings.
            BackHandler { route = null }
            SubPage("Approvals", { route = null }) { AdminApprovalsView(model) }
        }
        route == SettingsRoute.inviteSomeone -> {
            BackHandler { route = null }
            SubPage("Invite someone", { route = null }) { AdminInviteView(model) }
        }
        page != null -> {
            BackHandler { pushed = null }
            // The page gets the callback that closes it, the same one system back uses.
            page { pushed = null }
        }
        else -> SubPage("Settings", onBack) {
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    AdminSection(
                        model,
                        openApprovals = { route = SettingsRoute.approvals },
                        openInvite = { route = SettingsRoute.inviteSomeone },
                    )
                }
                // The app's sections receive a function that stores the screen to push.
                content.settingsSections?.let { sections -> item { sections { screen -> pushed = screen } } }
                item { RelaySection(model) }
                item {
                    FormSection {
                        TextButton(onClick = { removing = true }, content = texts.removeAppButtonText)
                    }
                }
            }
        }
    }

    // Removal is confirmed in a dialog; only the confirm button calls the model.
    if (removing) {
        AlertDialog(
            onDismissRequest = { removing = false },
            text = texts.removeCertificateText,
            confirmButton = {
                TextButton(
                    onClick = {
                        removing = false
                        // The next sign-in starts on You itself, not on these settings.
                        ChatDataInit.store.youPath = emptyList()
                        model.removeThisPhone()
                    },
                    content = texts.removeButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { removing = false }, content = texts.removeCancelButtonText) },
        )
    }
}

/** The relay this phone uses, and the address to reach it at (blank: its server name). */
@Composable
private fun RelaySection(model: MeetModel) {
    // Without an identity there is no relay and the section is left out.
    val identity by model.identity.collectAsState()
    val relay = identity?.relay ?: return
    // Keyed on the relay, so the field resets to the stored address whenever the relay changes.
    var address by remember(relay) { mutableStateOf(relay.address) }
    // The error sits beside the field and is cleared at each new attempt.
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    FormSection(title = "Relay", footer = "${relay.server}:${relay.port}") {
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            label = texts.addressLabel,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Enabled only when the trimmed text differs from the stored address: stored "" and typed
        // "  " trim to the same, so the button stays off.
        TextButton(
            onClick = {
                error = ""
                scope.launch {
                    try {
                        // The trimmed text is sent, so surrounding spaces never reach the model.
                        model.useAddress(address.trim())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failure shows under the field; the typed address stays for another
                        // try.
                        error = e.localizedDescription
                    }
                }
            },
            enabled = address.trim() != relay.address,
            content = texts.useAddressButtonText,
        )
        if (error.isNotEmpty()) Footnote(error, color = Color.Red)
    }
}

/** My devices: this phone and my others, adding another with its invite, and restoring chat keys
 *  to them. */
@Composable
private fun DevicesView(model: MeetModel, onBack: () -> Unit) {
    val identity by model.identity.collectAsState()
    val devices by model.myDevices.collectAsState()
    var adding by remember { mutableStateOf(false) }
    SubPage("My devices", onBack) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                FormSection {
                    // This phone is named by its label from the identity, or ThisDevice.label when
                    // that is missing or empty.
                    LabeledContent(identity?.deviceLabel?.ifEmpty { null } ?: ThisDevice.label, "This phone")
                    // The safety code is drawn from the identity's certificate, and only once an
                    // identity exists.
                    identity?.let { com.selbelor.meet.chate2ee.ChatE2EEOwnSafetyCode(it.certDER) }
                    // This phone is left out of the list by its id; another device without a label
                    // is shown by its device id, with its room as the value.
                    devices.filter { it.device != ThisDevice.id }.forEach { d ->
                        LabeledContent(d.label.ifEmpty { d.device }, d.room)
                    }
                    FormRow(title = "Add a device") { adding = true }
                }
            }
            // The restore section is one list item under the device card.
            item(content = texts.restoreSectionItem)
        }
    }
    // The add-device sheet sits over the page until it reports done.
    if (adding) SocialAddDeviceSheet(model, onDone = { adding = false })
}

@Composable
private fun AboutView(model: MeetModel, onBack: () -> Unit) {
    val identity by model.identity.collectAsState()
    SubPage("About", onBack) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                FormSection {
                    // A build above zero is added in brackets: version "1.2" with build 34 shows
                    // "1.2 (34)"; otherwise only the version shows.
                    val build = AppVersion.installedBuild
                    LabeledContent("Version", if (build > 0) "${AppVersion.installed} ($build)" else AppVersion.installed)
                    // The relay line appears only once an identity exists.
                    identity?.let { LabeledContent("Relay", it.relay.server) }
                }
            }
        }
    }
}

// ── Dialogs ─────────────────────────────────────────────────────────────────────────────────

/** After 5 minutes without a connection the model asks whether to keep trying. */
@Composable
private fun ConnectionLostDialog(model: MeetModel) {
    // The dialog follows the model's flag; it closes when the flag goes false, which the buttons
    // leave to the model.
    val lost by model.connectionLost.collectAsState()
    if (!lost) return
    // An empty dismiss handler, so tapping outside or pressing back keeps the dialog open and one
    // of the two buttons must be chosen.
    AlertDialog(
        onDismissRequest = {},
        title = texts.connectionLostTitle,
        text = texts.connectionLostText,
        confirmButton = { TextButton(onClick = { model.keepTrying() }, content = texts.keepTryingButtonText) },
        dismissButton = { TextButton(onClick = { model.stopTrying() }, content = texts.stopButtonText) },
    )
}

/** The relay refusing this build (its reason), or a newer release on the update feed: both open
 *  the release in App Tester, or wait until later. */
@Composable
private fun UpdateDialog(model: MeetModel) {
    val context = LocalContext.current
    val required by model.updateRequired.collectAsState()
    val available by model.updateAvailable.collectAsState()
    // The refusal stays in the model (joining stays blocked); Later only hides this one.
    var later by remember { mutableStateOf<UpdateRequired?>(null) }
    val refusal = required
    val release = available
    // A refusal takes precedence; the release dialog shows only when there is no refusal or it has
    // been hidden.
    if (refusal != null && refusal !== later) {
        AlertDialog(
            onDismissRequest = { later = refusal },
            text = { Text(refusal.reason) },
            confirmButton = {
                TextButton(
                    onClick = { later = refusal; AppUpdateChannel.open(context, release) },
                    content = texts.openAppTesterButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { later = refusal }, content = texts.laterButtonText) },
        )
    } else if (release != null) {
        // Closing by either button or by dismissal writes null into the model's updateAvailable,
        // so this release does not show again unless the model sets one.
        AlertDialog(
            onDismissRequest = { model.updateAvailable.value = null },
            text = { Text("Lucid Meet ${release.label} is ready in ${release.channel}.") },
            confirmButton = {
                TextButton(
                    onClick = { model.updateAvailable.value = null; AppUpdateChannel.open(context, release) },
                    content = texts.openAppTesterButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { model.updateAvailable.value = null }, content = texts.laterButtonText) },
        )
    }
}
