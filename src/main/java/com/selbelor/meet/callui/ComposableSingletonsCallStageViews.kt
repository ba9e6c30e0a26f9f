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
    val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Hide", tint = Color.White)
    }

    /**
     * Alpha 0.8 draws this close mark slightly dimmer than the fully opaque white "Hide" icon.
     */
    @JvmField
    val `lambda-2`: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Close message", tint = Color.White.copy(alpha = 0.8f))
    }

    @JvmField
    val `lambda-3`: @Composable () -> Unit = {
        Text("Stop spotlight")
    }

    /**
     * A null content description marks the icon as decorative, so screen readers skip it. Any
     * spoken label has to come from accompanying text.
     */
    @JvmField
    val `lambda-4`: @Composable () -> Unit = {
        Icon(Icons.Filled.StarBorder, null)
    }

    @JvmField
    val `lambda-5`: @Composable () -> Unit = {
        Text("Spotlight for everyone")
    }

    @JvmField
    val `lambda-6`: @Composable () -> Unit = {
        Icon(Icons.Filled.Star, null)
    }

    /**
     * RowScope receivers let these fill Row-based slots such as button content, so icon, spacer
     * and label lay out left to right. The gap here is 6 dp, the same as for "Breakout rooms".
     */
    @JvmField
    val `lambda-7`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.CallEnd, null)
        Spacer(Modifier.width(6.dp))
        Text("Leave")
    }

    /**
     * The 4 dp gap is narrower than the 6 dp used for "Leave" and "Breakout rooms".
     */
    @JvmField
    val `lambda-8`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PersonAdd, null)
        Spacer(Modifier.width(4.dp))
        Text("Invite")
    }

    @JvmField
    val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    @JvmField
    val `lambda-10`: @Composable RowScope.() -> Unit = {
        Text("Admit all", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val `lambda-11`: @Composable RowScope.() -> Unit = {
        Text("Deny", color = callRed)
    }

    @JvmField
    val `lambda-12`: @Composable RowScope.() -> Unit = {
        Text("Admit")
    }

    @JvmField
    val `lambda-13`: @Composable RowScope.() -> Unit = {
        Text("Decline")
    }

    @JvmField
    val `lambda-14`: @Composable RowScope.() -> Unit = {
        Text("Allow")
    }

    @JvmField
    val `lambda-15`: @Composable RowScope.() -> Unit = {
        Text("Lower")
    }

    /**
     * Same label as the previous value but a separate instance, so changing one leaves the other
     * unchanged.
     */
    @JvmField
    val `lambda-16`: @Composable RowScope.() -> Unit = {
        Text("Lower")
    }

    @JvmField
    val `lambda-17`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.GridView, null)
        Spacer(Modifier.width(6.dp))
        Text("Breakout rooms")
    }

    @JvmField
    val `lambda-18`: @Composable RowScope.() -> Unit = {
        Text("Remove", color = callRed)
    }

    @JvmField
    val `lambda-19`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    @JvmField
    val `lambda-20`: @Composable () -> Unit = {
        Text("They leave the call now. They can join again if they still have the link.")
    }

    @JvmField
    val `lambda-21`: @Composable () -> Unit = {
        Icon(Icons.Filled.MicOff, null)
    }

    @JvmField
    val `lambda-22`: @Composable () -> Unit = {
        Text("Mute")
    }

    @JvmField
    val `lambda-23`: @Composable () -> Unit = {
        Icon(Icons.Filled.PanTool, null)
    }

    @JvmField
    val `lambda-24`: @Composable () -> Unit = {
        Text("Lower hand")
    }

    @JvmField
    val `lambda-25`: @Composable () -> Unit = {
        Text("Stop presenting")
    }

    @JvmField
    val `lambda-26`: @Composable () -> Unit = {
        Icon(Icons.Filled.PresentToAll, null)
    }

    @JvmField
    val `lambda-27`: @Composable () -> Unit = {
        Icon(Icons.Filled.ScreenShare, null)
    }

    @JvmField
    val `lambda-28`: @Composable () -> Unit = {
        Text("Let present")
    }

    @JvmField
    val `lambda-29`: @Composable () -> Unit = {
        Text("Make host")
    }

    @JvmField
    val `lambda-30`: @Composable () -> Unit = {
        Text("Remove co-organizer")
    }

    @JvmField
    val `lambda-31`: @Composable () -> Unit = {
        Text("Make co-organizer")
    }

    @JvmField
    val `lambda-32`: @Composable () -> Unit = {
        Text("Move to a breakout room")
    }

    @JvmField
    val `lambda-33`: @Composable () -> Unit = {
        Text("Remove from call", color = callRed)
    }

    @JvmField
    val `lambda-34`: @Composable RowScope.() -> Unit = {
        Text("Join")
    }
}
