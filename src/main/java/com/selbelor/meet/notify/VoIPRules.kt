package com.selbelor.meet.notify

import com.selbelor.meet.core.PhoneWords
import java.time.Instant
import java.util.UUID

/** VoIP-push policy built on the [PushSeal] rules. */
object VoIPRules {

    /** Settled word → named reason. Unknown/empty → remoteEnded. */
    fun reason(settled: String): CallEndedReason =
        when (settled) {
            "missed" -> CallEndedReason.unanswered
            "answered" -> CallEndedReason.answeredElsewhere
            "declined" -> CallEndedReason.declinedElsewhere
            else -> CallEndedReason.remoteEnded
        }

    /** Decide how to handle a VoIP push; [active] tells whether a call UUID is already active. */
    fun decide(payload: Map<String, Any?>, now: Instant, context: VoIPContext, active: (UUID) -> Boolean): VoIPDecision {
        val s = payload["s"] as? String
        val sk = payload["sk"] as? String
        val o = payload["o"] as? String
        if (s.isNullOrEmpty() || sk.isNullOrEmpty() || o.isNullOrEmpty()) return VoIPDecision.Failed
        val pk = context.personKey ?: return VoIPDecision.Failed
        val bodyKey = context.sealKey(sk) ?: return VoIPDecision.Failed
        val state = context.callState
        // The call-state device wins over the fallback. An empty device fails.
        val device = state?.device ?: context.fallbackDevice
        if (device.isEmpty()) return VoIPDecision.Failed
        // The origin is verified before the body is opened.
        if (!PushSeal.originOK(o, pk, PushChannel.voip, sk, s)) return VoIPDecision.Failed
        val comp = try {
            PushSeal.open(s, PushChannel.voip, device, bodyKey)
        } catch (_: Exception) {
            return VoIPDecision.Failed
        }
        if (!PushSeal.kindOK(comp.k, PushChannel.voip, null) || comp.id.isEmpty()) return VoIPDecision.Failed

        val uuid = PushSeal.callUUID(comp.id)
        // The handle is the caller's number for a phone call, else the caller's address.
        val handle = comp.phone?.number ?: comp.from
        // Checked before the replay tag is recorded, so a repeat push for an active call leaves
        // the tag unrecorded.
        if (active(uuid)) return VoIPDecision.Duplicate

        // Caller name: phone invite first, else the call-state cache, else the preview name.
        val callerName = if (comp.phone != null) {
            PhoneWords.who(comp.phone)
        } else if (state != null) {
            state.callerName(comp.k, comp.from, comp.conv, comp.room)
                ?: NotifyPreview.name(null, comp.from)
        } else {
            NotifyPreview.name(null, comp.from)
        }
        val info = IncomingCallInfo(comp.id, comp.k, comp.from, comp.conv, comp.room, callerName, handle, comp.ringMsLeft, comp.phone)

        // If the replay tag isn't newly recorded, end without ringing.
        if (!context.recordReplay(PushSeal.tag(pk, comp.k, comp.id))) return VoIPDecision.EndNow(uuid, info, CallEndedReason.remoteEnded, false)

        // A call already settled elsewhere never rings. A missing settled word becomes "" and so
        // maps to remoteEnded.
        if (state != null && state.settled != null && state.settled!!.contains(comp.id)) {
            return VoIPDecision.EndNow(uuid, info, reason(context.settledHow(comp.id) ?: ""), false)
        }
        // Rings only with ring time left and a fresh push. Otherwise it falls through to a missed
        // end.
        if (comp.ringMsLeft > 0 && !PushSeal.stale(comp.ts, now)) {
            // Do-not-disturb or a call level of "off" ends the call quietly, not as missed.
            // Without call state these checks are skipped.
            if (state != null && (state.dnd(now) || state.callLevel(comp.conv, comp.from) == "off")) {
                return VoIPDecision.EndNow(uuid, info, CallEndedReason.remoteEnded, false)
            }
            return VoIPDecision.Ring(uuid, info)
        }
        return VoIPDecision.EndNow(uuid, info, CallEndedReason.unanswered, true)
    }
}
