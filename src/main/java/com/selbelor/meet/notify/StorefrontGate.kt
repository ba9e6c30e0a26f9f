package com.selbelor.meet.notify

import android.content.Context
import android.telephony.TelephonyManager

import com.selbelor.meet.core.Defaults

import java.util.Locale

/**
 * Infers the storefront country from platform telephony (SIM first, network
 * as fallback) and caches it in Defaults. An absent or unrecognized signal
 * yields null, so an unknown storefront stays unknown.
 */
object StorefrontGate {
    private const val key = "notify_storefront_country"

    /** ISO-3166 alpha-3 country from the cache, or null when never
     *  refreshed or empty. */
    fun cachedCountry(): String? =
        Defaults.standard.string(key)?.takeIf { it.isNotEmpty() }

    /**
     * Re-derive the storefront from telephony and cache it. Returns the newly
     * observed country, or null when none could be determined.
     */
    fun refresh(context: Context): String? {
        val tm = context.getSystemService(TelephonyManager::class.java)
            ?: return null
        // An empty SIM value counts as absent, so the network value is tried.
        val iso = tm.simCountryIso?.takeIf { raw: String -> raw.isNotEmpty() }
            ?: tm.networkCountryIso?.takeIf { raw: String -> raw.isNotEmpty() }
            ?: return null
        // Reduce to the 3-letter country code with no hardcoded table:
        // Locale.getISO3Country() derives it from the platform's own ISO-3166 data.
        val country = try {
            // Uppercasing with Locale.ROOT keeps the code independent of the device language. For
            // example, "us" becomes "US" and then "USA". An unknown code makes isO3Country throw.
            Locale("", iso.uppercase(Locale.ROOT)).isO3Country
        } catch (e: Exception) {
            // A failed lookup leaves any earlier cached country in place.
            return null
        }
        // An empty result is never cached.
        if (country.isEmpty()) return null
        Defaults.standard.set(key, country)
        return country
    }
}
