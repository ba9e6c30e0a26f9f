/*
 * Checks that SSOCallback.code, given a callback URI and the request id the app sent, returns the
 * URI's c value only when the scheme, host and req all match and c is well formed; otherwise it
 * returns null.
 */
package com.selbelor.meet.core

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SSOCallbackTest {
    private val req = "0123456789abcdef0123456789abcdef"
    private val c = "00112233445566778899aabbccddeeff"

    @Test
    fun acceptsTheCallbackForItsOwnRequest() {
        // The second call shows that scheme and host match in any case, that an empty pair from
        // the doubled && is skipped, and that the first c is kept over a later one.
        assertEquals(c, SSOCallback.code("lucidmeet-sso://done?req=$req&c=$c", req))
        // Repeated keys: the first req and c win.
        assertEquals(c, SSOCallback.code("LUCIDMEET-SSO://DONE?req=$req&&c=$c&c=ffffffffffffffffffffffffffffffff", req))
    }

    @Test
    fun refusesOtherRequestsHostsAndMalformedSecrets() {
        // Each null case changes one thing from the good URI: the req value, the host, the scheme,
        // the length of c, then req left out.
        assertNull(SSOCallback.code("lucidmeet-sso://done?req=other&c=$c", req))
        assertNull(SSOCallback.code("lucidmeet-sso://evil?req=$req&c=$c", req))
        assertNull(SSOCallback.code("https://done?req=$req&c=$c", req))
        // A c of 16 hex characters, half the 32 of the valid one, is refused as malformed.
        assertNull(SSOCallback.code("lucidmeet-sso://done?req=$req&c=00112233aabbccdd", req))
        assertNull(SSOCallback.code("lucidmeet-sso://done?c=$c", req))
    }
}
