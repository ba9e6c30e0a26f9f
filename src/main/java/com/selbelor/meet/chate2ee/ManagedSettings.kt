package com.selbelor.meet.chate2ee

/** Read access to managed settings by key. */
public fun interface ManagedSettings {
    /**
     * Its single method lets a lambda serve as an implementation.
     */
    public fun string(key: String): String?
}
