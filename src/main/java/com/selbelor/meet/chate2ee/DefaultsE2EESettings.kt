/*
 * Reads boolean settings from the shared Defaults, returning null for an unset key so callers can
 * tell unset from false.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EESettingsStore
import com.selbelor.meet.core.Defaults

/** [E2EESettingsStore] over the shared [Defaults]. */
object DefaultsE2EESettings : E2EESettingsStore {
    override fun bool(key: String): Boolean? =
        if (Defaults.standard.contains(key)) Defaults.standard.bool(key) else null
}
