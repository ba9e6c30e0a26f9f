/*
 * Turns the callback-based SDP steps of a PeerConnection into suspend functions, so creating an
 * offer or answer and setting the local or remote description can be awaited in order. Each
 * function wraps one SdpObserver in a cancellable continuation. It resumes on the matching success
 * callback and throws MeetError.Message on the matching failure, using a fixed text when the error
 * string is null.
 */
package com.selbelor.meet.call

import com.selbelor.meet.core.MeetError
import kotlinx.coroutines.suspendCancellableCoroutine
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resolves with the created offer; the set callbacks are empty because this observer only serves
 * createOffer.
 */
internal suspend fun PeerConnection.makeOffer(c: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        createOffer(object : SdpObserver {
            // The isActive check stops a callback that arrives after cancellation, or after an
            // earlier resume, from resuming the continuation again.
            override fun onCreateSuccess(sdp: SessionDescription) { if (cont.isActive) cont.resume(sdp) }
            override fun onCreateFailure(error: String?) {
                if (cont.isActive) cont.resumeWithException(MeetError.Message(error ?: "no offer"))
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, c)
    }

/**
 * Same shape as makeOffer, but for createAnswer, so a remote offer must already be applied.
 */
internal suspend fun PeerConnection.makeAnswer(c: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) { if (cont.isActive) cont.resume(sdp) }
            override fun onCreateFailure(error: String?) {
                if (cont.isActive) cont.resumeWithException(MeetError.Message(error ?: "no answer"))
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, c)
    }

/**
 * Completes with Unit once setLocalDescription succeeds; only the set callbacks matter here, so
 * the create callbacks are empty.
 */
internal suspend fun PeerConnection.applyLocal(sdp: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
            override fun onSetFailure(error: String?) {
                if (cont.isActive) cont.resumeWithException(
                    MeetError.Message(error ?: "local description refused"))
            }
            override fun onCreateSuccess(sdp: SessionDescription) {}
            override fun onCreateFailure(error: String?) {}
        }, sdp)
    }

internal suspend fun PeerConnection.applyRemote(sdp: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
            override fun onSetFailure(error: String?) {
                if (cont.isActive) cont.resumeWithException(
                    MeetError.Message(error ?: "remote description refused"))
            }
            override fun onCreateSuccess(sdp: SessionDescription) {}
            override fun onCreateFailure(error: String?) {}
        }, sdp)
    }
