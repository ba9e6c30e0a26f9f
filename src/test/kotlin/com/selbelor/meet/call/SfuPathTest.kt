package com.selbelor.meet.call

import android.app.Application
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import livekit.org.webrtc.EglBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The large-call path as CallSfu.start takes it, to a media server that is not there. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SfuPathTest {
    @Test
    fun connectToAnAbsentMediaServerFailsAsCallSfuCatches() {
        // CallE2EE's frame key provider for a large call.
        val provider = CallKeyProvider(BaseKeyProvider(enableSharedKey = false))
        val room = LiveKit.create(
            RuntimeEnvironment.getApplication(),
            RoomOptions(
                e2eeOptions = E2EEOptions(provider),
                audioTrackPublishDefaults = AudioTrackPublishDefaults(audioBitrate = 32000, dtx = false, red = false),
            ),
            // As when the telecom stack owns audio: LiveKit's own audio handler needs audioswitch, not served.
            LiveKitOverrides(eglBase = EglBase.create(), audioOptions = AudioOptions(audioHandler = NoAudioHandler())),
        )
        val port = ServerSocket(0).use { it.localPort } // closed: nothing listens there
        val failure = runCatching {
            runBlocking { room.connect("ws://127.0.0.1:$port", "token", ConnectOptions(autoSubscribe = false)) }
        }.exceptionOrNull()
        // CallSfu.start catches Exception; the cause is the network, not a piece missing on the way.
        assertTrue("$failure", failure is Exception)
        assertTrue("$failure", generateSequence(failure) { it.cause }.last() is java.net.ConnectException)
        assertEquals(Room.State.DISCONNECTED, room.state)
        room.release()
    }
}
