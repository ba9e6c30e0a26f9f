/*
 * Each value is a single composable lambda built once and reused by every caller. The no-argument
 * entries render a tab's root screen. The others forward an onClose callback unchanged, so the
 * caller decides how the screen is dismissed.
 */
package com.selbelor.meet

import androidx.compose.runtime.Composable
import com.selbelor.meet.chat.ChatActivityScreen
import com.selbelor.meet.chat.ChatCalendarScreen
import com.selbelor.meet.chat.ChatCallsTab
import com.selbelor.meet.chat.ChatDocKind
import com.selbelor.meet.chat.ChatDocsListScreen
import com.selbelor.meet.chat.ChatListScreen
import com.selbelor.meet.chat.ChatSavedScreen
import com.selbelor.meet.chat.ChatScheduledListScreen
import com.selbelor.meet.chat.ChatStatusSections
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.notes.MeetingLog
import com.selbelor.meet.notes.MeetingsView
import com.selbelor.meet.notes.NotesEngine

/** Shared composable lambdas for the screens reachable from the app tabs. */
@Suppress("NonSkippableComposable")
internal object `ComposableSingletons$AppTabsKt` {
  internal val chatTab: @Composable () -> Unit = { ChatListScreen() }
  internal val youSections: @Composable () -> Unit = { ChatStatusSections() }
  internal val callsTab: @Composable () -> Unit = { ChatCallsTab() }
  internal val calendarTab: @Composable () -> Unit = { ChatCalendarScreen() }
  /**
   * The list screen always receives null as its first argument here.
   */
  internal val scheduledScreen: @Composable (Function0<Unit>) -> Unit = { onClose -> ChatScheduledListScreen(null, onClose) }
  /**
   * Both the log and the engine are the shared instances, so every opening of this view reads and
   * writes the same state.
   */
  internal val meetingsView: @Composable (Function0<Unit>) -> Unit = { onClose -> MeetingsView(MeetingLog.shared, NotesEngine.shared, onClose) }
  internal val savedScreen: @Composable (Function0<Unit>) -> Unit = { onClose -> ChatSavedScreen(onClose) }
  /**
   * kindRaw must equal a ChatDocKind constant's name exactly, case included. Any other string, the
   * empty one too, makes valueOf throw IllegalArgumentException during composition.
   */
  internal val docsList: @Composable (ChatConvKey, String, Function0<Unit>) -> Unit = { convKey, kindRaw, onClose -> ChatDocsListScreen(convKey, ChatDocKind.valueOf(kindRaw), onClose) }
  internal val activityTab: @Composable () -> Unit = { ChatActivityScreen() }
}
