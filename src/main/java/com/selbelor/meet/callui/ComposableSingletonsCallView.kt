/*
 * Stateless composable fragments for the call screen: fixed English labels and Material filled
 * icons for the captions sheet, consent sheet, screen-share picker and leave button, plus two thin
 * wrappers around other views. Nothing here holds state or takes parameters, so each one draws the
 * same thing on every call. The ones with a RowScope receiver can only be called inside row
 * content, such as a button's content slot.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.selbelor.meet.notes.AskMeetingView
import com.selbelor.meet.notes.MeetingLog
import com.selbelor.meet.notes.NotesEngine

@Composable
internal fun RowScope.LeaveCallButtonLabel() {
  Text("Leave call")
}

@Composable
internal fun AskMeetingSection() {
  // Reads MeetingLog.shared and NotesEngine.shared itself instead of taking them as parameters, so
  // callers cannot supply other instances.
  AskMeetingView(MeetingLog.shared, NotesEngine.shared)
}

@Composable
internal fun CallBackgroundPickerSection() {
  CallBackgroundPicker()
}

@Composable
internal fun RowScope.CaptionsSheetDoneTextButtonLabelRow() {
  Text("Done")
}

@Composable
internal fun RowScope.ConsentSheetConsentButtonLabelRow() {
  Text("I consent")
}

@Composable
internal fun CaptionsSheetPushPinIcon() {
  // A null contentDescription makes the icon decorative, so accessibility services skip it and
  // nearby text must carry the meaning. The same holds for every icon below.
  Icon(Icons.Filled.PushPin, contentDescription = null)
}

@Composable
internal fun CaptionsSheetMouseIcon() {
  Icon(Icons.Filled.Mouse, contentDescription = null)
}

@Composable
internal fun ScreenSharePickerShareScreenTextRow() {
  Text("Share screen")
}

@Composable
internal fun ScreenSharePickerShareScreenIcon() {
  Icon(Icons.Filled.ScreenShare, contentDescription = null)
}

@Composable
internal fun ScreenSharePickerShareThisAppOnlyIcon() {
  Icon(Icons.Filled.Apps, contentDescription = null)
}

@Composable
internal fun ScreenSharePickerShareThisAppOnlyTextRow() {
  Text("Share this app only")
}

@Composable
internal fun ScreenSharePickerAreaTabChevronRightIcon() {
  Icon(Icons.Filled.ChevronRight, contentDescription = null)
}

@Composable
internal fun ScreenSharePickerAreaTabChevronLeftIcon() {
  Icon(Icons.Filled.ChevronLeft, contentDescription = null)
}

@Composable
internal fun ScreenSharePickerCheckIcon() {
  Icon(Icons.Filled.Check, contentDescription = null)
}

@Composable
internal fun ScreenSharePickerSelectedCheckIcon() {
  // Draws exactly the same check glyph as ScreenSharePickerCheckIcon, so the two look identical.
  Icon(Icons.Filled.Check, contentDescription = null)
}

@Composable
internal fun RowScope.ScreenSharePickerDoneTextButtonLabelRow() {
  Text("Done")
}

@Composable
internal fun RowScope.CaptionsSheetPauseButtonLabelRow() {
  // 11.sp is in scale-independent units, so the label still grows with the user's font-size
  // setting.
  Text("Pause", fontSize = 11.sp)
}

@Composable
internal fun RowScope.CaptionsSheetLiveButtonLabelRow() {
  Text("Live", fontSize = 11.sp)
}
