package com.selbelor.meet.chate2ee

import android.content.Context
import com.selbelor.meet.call.E2EESettings

object ChatE2EEBackings {
    /// The managed-settings source; answers null for every key until install() attaches restrictions.
    @Volatile
    var managed: ManagedSettings = ManagedSettings { null }
    val defaults: ChatDefaults = DefaultsChatDefaults

    /// Attach the real sources: the RestrictionsManager-backed managed settings and the
    /// defaults-backed E2EE settings store.
    fun install(context: Context) {
        // The application context is kept, so no shorter-lived context is held by this object.
        managed = RestrictionsManagedSettings(context.applicationContext)
        E2EESettings.store = DefaultsE2EESettings
    }
}
