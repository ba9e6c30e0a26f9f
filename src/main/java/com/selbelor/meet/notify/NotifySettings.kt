/*
 * Extends Instant with a fractional count of epoch seconds, adding nanoseconds as a decimal part.
 */
package com.selbelor.meet.notify

import java.time.Instant

val Instant.seconds get() = epochSecond + nano / 1_000_000_000.0
