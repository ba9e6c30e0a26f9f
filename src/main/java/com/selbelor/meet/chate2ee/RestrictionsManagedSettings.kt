package com.selbelor.meet.chate2ee

import android.content.Context
import android.content.RestrictionsManager

/** Managed settings from the app restrictions the device manager set. They are read again on
 *  each call, so changes are seen without a restart; an absent or non-text key answers null. */
class RestrictionsManagedSettings(private val context: Context) : ManagedSettings {
    override fun string(key: String): String? =
        context.getSystemService(RestrictionsManager::class.java)?.applicationRestrictions?.getString(key)
}
