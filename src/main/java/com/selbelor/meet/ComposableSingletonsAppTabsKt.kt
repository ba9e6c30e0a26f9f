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
  /**
   * None of these lambdas captures anything, and each is a val of this object, so one instance is
   * reused on every composition.
   */
  internal val `lambda$1714510434`: @Composable () -> Unit = { ChatListScreen() }
  internal val `lambda$892778173`: @Composable () -> Unit = { ChatStatusSections() }
  internal val `lambda$-1191162848`: @Composable () -> Unit = { ChatCallsTab() }
  internal val `lambda$-1885809855`: @Composable () -> Unit = { ChatCalendarScreen() }
  internal val `lambda$871300865`: @Composable (Function0<Unit>) -> Unit = { onClose -> ChatScheduledListScreen(null, onClose) }
  /**
   * Every opening of this screen gets the same MeetingLog.shared and NotesEngine.shared objects
   * rather than new ones.
   */
  internal val `lambda$1157793225`: @Composable (Function0<Unit>) -> Unit = { onClose -> MeetingsView(MeetingLog.shared, NotesEngine.shared, onClose) }
  internal val `lambda$-1975659584`: @Composable (Function0<Unit>) -> Unit = { onClose -> ChatSavedScreen(onClose) }
  /**
   * kindRaw must exactly match a ChatDocKind constant name, case included. Enum.valueOf throws
   * IllegalArgumentException for any other string, including an empty one.
   */
  internal val `lambda$-919769607`: @Composable (ChatConvKey, String, Function0<Unit>) -> Unit = { convKey, kindRaw, onClose -> ChatDocsListScreen(convKey, ChatDocKind.valueOf(kindRaw), onClose) }
  internal val `lambda$1019863427`: @Composable () -> Unit = { ChatActivityScreen() }
}
