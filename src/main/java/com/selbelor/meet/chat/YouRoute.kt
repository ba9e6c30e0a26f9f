/*
 * Five fixed route values; their declaration order sets each ordinal.
 */
package com.selbelor.meet.chat

enum class YouRoute {
    devices,
    saved,
    scheduled,
    settings,
    about,
}
