package com.selbelor.meet.core

/** Phone dial-in intent. */
object PhoneDialIn {
    /** Default state of the dial-in switch. */
    const val initial = true

    /** Dial-in is announced only when it is switched on and the hello reports conference support. */
    fun field(on: Boolean, hello: PhoneHello): Boolean = on && hello.conference
}
