package com.selbelor.meet.chat

import androidx.compose.runtime.Composable
import com.selbelor.meet.core.ChatConvKey

object ChatUIHooks {
    /**
     * Optional composable section for the settings panel. Null when the
     * host did not set it.
     */
    @Volatile
    var watchSettingsSection: (@Composable () -> Unit)? = null

    /**
     * Callback invoked when the watch setting changes. Null when the host
     * did not set it.
     */
    @Volatile
    var watchChanged: (() -> Unit)? = null

    /**
     * Composable docs list, keyed by a [ChatConvKey] plus a user id and a
     * close callback.
     */
    @Volatile
    var docsList: (@Composable (
        conversation: ChatConvKey,
        userID: String,
        onClose: () -> Unit,
    ) -> Unit)? = null

    /**
     * Composable rooms list, given a close callback.
     */
    @Volatile
    var roomsView: (@Composable (onClose: () -> Unit) -> Unit)? = null

    /**
     * Composable meetings list, given a close callback.
     */
    @Volatile
    var meetingsView: (@Composable (onClose: () -> Unit) -> Unit)? = null

    /**
     * Host-supplied attendance report. Null when the host did not wire it.
     */
    @Volatile
    var attendanceReport: (@Composable (userID: String, meetingID: String, onOpenBackgrounds: () -> Unit) -> Unit)? = null

    /** The host's call background picker; null when not set. */
    @Volatile
    var callBackgroundPicker: (@Composable (onClose: () -> Unit) -> Unit)? = null

    /**
     * Host-supplied in-room recorder bridge. Null when the host didn't wire it.
     */
    @Volatile
    var inRoomRecorder: ChatInRoomRecorder? = null
}
