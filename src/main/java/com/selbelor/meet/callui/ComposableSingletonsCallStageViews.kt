/*
 * Holds fixed button, menu-item and dialog content for the call stage as composable lambdas, each
 * stored once in a single object. None of the lambdas captures anything, so callers can pass the
 * same instance into a slot on every recomposition. Compose then sees an unchanged parameter and
 * can skip work for that slot. Members typed RowScope.() -> Unit fit slots that lay content out in
 * a row, such as Material 3 button content. Plain () -> Unit members fit icon, text, title and
 * leading-icon slots. No member reads or writes state.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PresentToAll
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free content for the call stage buttons, menus and dialogs.
internal object ComposableSingletonsCallStageViews {
    @JvmField
    val hideBreakoutIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Hide", tint = Color.White)
    }

    /**
     * Alpha 0.8f keeps the white at 80% opacity, so this icon is dimmer than the fully white hide
     * icon.
     */
    @JvmField
    val closeMessageIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Close message", tint = Color.White.copy(alpha = 0.8f))
    }

    @JvmField
    val stopSpotlightText: @Composable () -> Unit = {
        Text("Stop spotlight")
    }

    /**
     * A null content description marks the icon as decorative, so screen readers rely on the
     * neighbouring text instead. Every other icon here that passes null behaves the same way.
     */
    @JvmField
    val stopSpotlightIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.StarBorder, null)
    }

    @JvmField
    val spotlightText: @Composable () -> Unit = {
        Text("Spotlight for everyone")
    }

    @JvmField
    val spotlightIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Star, null)
    }

    /**
     * The 6.dp spacer separates the icon from its label inside the row; inviteContent uses 4.dp
     * instead.
     */
    @JvmField
    val leaveContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.CallEnd, null)
        Spacer(Modifier.width(6.dp))
        Text("Leave")
    }

    @JvmField
    val inviteContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PersonAdd, null)
        Spacer(Modifier.width(4.dp))
        Text("Invite")
    }

    @JvmField
    val doneText: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * Bold 12.sp text sets this label apart from the other plain button labels.
     */
    @JvmField
    val admitAllText: @Composable RowScope.() -> Unit = {
        Text("Admit all", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * callRed marks the refusing action; removeConfirmText and removeFromCallText colour their
     * labels the same way.
     */
    @JvmField
    val denyText: @Composable RowScope.() -> Unit = {
        Text("Deny", color = callRed)
    }

    @JvmField
    val admitText: @Composable RowScope.() -> Unit = {
        Text("Admit")
    }

    @JvmField
    val declineText: @Composable RowScope.() -> Unit = {
        Text("Decline")
    }

    @JvmField
    val allowText: @Composable RowScope.() -> Unit = {
        Text("Allow")
    }

    @JvmField
    val lowerText: @Composable RowScope.() -> Unit = {
        Text("Lower")
    }

    /**
     * Draws exactly the same label as lowerText but is held as a separate instance.
     */
    @JvmField
    val lowerTextAgain: @Composable RowScope.() -> Unit = {
        Text("Lower")
    }

    /**
     * Same icon, 6.dp spacer and label layout as leaveContent.
     */
    @JvmField
    val breakoutRoomsContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.GridView, null)
        Spacer(Modifier.width(6.dp))
        Text("Breakout rooms")
    }

    @JvmField
    val removeConfirmText: @Composable RowScope.() -> Unit = {
        Text("Remove", color = callRed)
    }

    @JvmField
    val removeCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Dialog body shown with removeConfirmText and removeCancelText; it carries no styling of its
     * own.
     */
    @JvmField
    val removeExplanation: @Composable () -> Unit = {
        Text("They leave the call now. They can join again if they still have the link.")
    }

    @JvmField
    val muteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MicOff, null)
    }

    @JvmField
    val muteText: @Composable () -> Unit = {
        Text("Mute")
    }

    @JvmField
    val handIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.PanTool, null)
    }

    @JvmField
    val lowerHandText: @Composable () -> Unit = {
        Text("Lower hand")
    }

    @JvmField
    val stopPresentingText: @Composable () -> Unit = {
        Text("Stop presenting")
    }

    /**
     * Pairs with stopPresentingText as the leading icon and label of one menu item, as
     * letPresentIcon does with letPresentText.
     */
    @JvmField
    val stopPresentingIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.PresentToAll, null)
    }

    @JvmField
    val letPresentIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ScreenShare, null)
    }

    @JvmField
    val letPresentText: @Composable () -> Unit = {
        Text("Let present")
    }

    @JvmField
    val makeHostText: @Composable () -> Unit = {
        Text("Make host")
    }

    @JvmField
    val removeCoOrganizerText: @Composable () -> Unit = {
        Text("Remove co-organizer")
    }

    @JvmField
    val makeCoOrganizerText: @Composable () -> Unit = {
        Text("Make co-organizer")
    }

    @JvmField
    val moveToBreakoutText: @Composable () -> Unit = {
        Text("Move to a breakout room")
    }

    @JvmField
    val removeFromCallText: @Composable () -> Unit = {
        Text("Remove from call", color = callRed)
    }

    /**
     * Takes a RowScope receiver like the other button labels, so it drops straight into a button
     * content slot.
     */
    @JvmField
    val joinText: @Composable RowScope.() -> Unit = {
        Text("Join")
    }
}
