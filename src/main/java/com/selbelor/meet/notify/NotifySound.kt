/*
 * Lists notification sound options as a closed set, with Named carrying a file name.
 */
package com.selbelor.meet.notify

sealed class NotifySound {
    data object System : NotifySound()
    data object SystemRingtone : NotifySound()
    data object Keep : NotifySound()
    data class Named(val file: String) : NotifySound()
    data object Silent : NotifySound()
}
