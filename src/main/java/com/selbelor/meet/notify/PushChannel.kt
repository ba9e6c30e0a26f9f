package com.selbelor.meet.notify

/**
 * The delivery rails a ciphertext can ride.
 *
 * Every bundle on a rail is padded to the same length, decided by the rail alone.
 */
enum class PushChannel {
    /**
     * Alert pads to 2560 and seals to 2653 bytes. Voip and background pad to 1024 and seal to 1117
     * bytes.
     */
    alert,
    voip,
    background;

    val rawValue: String get() = name

    /** The padded size a bundle is sealed to. */
    val paddedLength: Int get() = if (this == alert) 2560 else 1024

    /** The length of a sealed bundle: the padded length plus the sealing overhead. */
    val sealedLength: Int get() = paddedLength + 93

    companion object {
        /**
         * The match is exact and case-sensitive. A null or unknown value gives null.
         */
        fun of(raw: String?): PushChannel? = entries.firstOrNull { it.name == raw }
    }
}
