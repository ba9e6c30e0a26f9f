package com.selbelor.meet.callui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.call.BrowserTrust
import com.selbelor.meet.call.CallE2EE
import com.selbelor.meet.call.E2EESettings
import com.selbelor.meet.call.E2EEWords
import com.selbelor.meet.call.PeerTrust
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.notes.PickerRow
import com.selbelor.meet.views.FormSection

/*
 * What the call screen and the settings say about end-to-end encryption: the badge on a tile,
 * the line over the call, and the call security settings.
 */

/**
 * How far this phone trusts one participant: a shield for a verified member, "Guest" for a
 * guest, and, with [showUnknown], "Not verified" for anyone else.
 */
@Composable
internal fun TrustBadge(pid: String, showUnknown: Boolean) {
    val e2ee = CallE2EE.shared
    // Read so the badge follows the keys and the roster as they settle.
    e2ee.active.collectAsState().value
    e2ee.keyed.collectAsState().value
    e2ee.trust.collectAsState().value
    val principal = e2ee.principal(pid)
    val verified = principal.isNotEmpty() && e2ee.chatMembers().any { it.principal == principal }
    when {
        verified -> Icon(Icons.Filled.VerifiedUser, contentDescription = "Verified", modifier = Modifier.size(14.dp), tint = callGreen)
        principal.isNotEmpty() && ChatE2EE.isGuestPrincipal(principal) -> Badge("Guest")
        showUnknown -> Badge(PeerTrust.notVerifiedWords)
    }
}

@Composable
private fun Badge(text: String) {
    Text(
        text,
        modifier = Modifier.background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(50)).padding(horizontal = 5.dp, vertical = 1.dp),
        color = Color.White,
        fontSize = 10.sp,
    )
}

/**
 * The line over the call: that audio and video are end-to-end encrypted, and a warning while
 * someone in the call is not verified.
 */
@Composable
internal fun E2EEBanner() {
    val e2ee = CallE2EE.shared
    val active by e2ee.active.collectAsState()
    val keyed by e2ee.keyed.collectAsState()
    // Read so the line follows the roster's trust as the hellos check out.
    e2ee.trust.collectAsState().value
    if (!active) return
    val everyone = e2ee.everyoneInChat
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (everyone) Icons.Filled.Lock else Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (everyone) callGreen else Color(0xFFFF9500),
        )
        Text(
            when {
                !keyed -> E2EEWords.waiting
                everyone -> E2EEWords.lock
                else -> E2EEWords.unverifiedBanner
            },
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp,
        )
    }
}

/**
 * The call security settings: whether a call needs the relay's list of revoked certificates, and
 * which guests may join a call.
 */
@Composable
fun E2EESecuritySection() {
    var requireCRL by remember { mutableStateOf(E2EESettings.requireCRL) }
    var guests by remember { mutableStateOf(BrowserTrust.setting) }
    FormSection(
        "Call security",
        "Calls are end-to-end encrypted between people whose certificates this phone has checked.",
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Check for revoked certificates before a call", Modifier.weight(1f))
            Switch(checked = requireCRL, onCheckedChange = {
                requireCRL = it
                Defaults.standard.set(E2EESettings.requireCRLKey, it)
            })
        }
        PickerRow(
            "Guests and browsers",
            guests,
            listOf(
                "warn" to "Let them in, with a warning",
                "browser_verified" to "Only verified ones",
                "refuse" to "Never",
            ),
        ) {
            guests = it
            Defaults.standard[E2EESettings.unverifiedGuestsKey] = it
        }
    }
}
