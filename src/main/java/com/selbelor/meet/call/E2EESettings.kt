package com.selbelor.meet.call

/**
 * E2EESettings — where the e2ee security preferences are read, through [store].
 */
object E2EESettings {
    /**
     * These are the stored names; renaming one makes an existing saved value read as unset.
     */
    const val requireCRLKey = "e2eeRequireCRL"
    const val unverifiedGuestsKey = "e2eeUnverifiedGuests"

    /** The preference source; until replaced, every key reads as unset. */
    @Volatile
    var store: E2EESettingsStore = E2EESettingsStore { null }

    /** Whether a CRL is required; true when the preference is unset. */
    val requireCRL: Boolean
        get() = store.bool(requireCRLKey) ?: true
}
