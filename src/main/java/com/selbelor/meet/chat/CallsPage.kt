/*
 * Defines three calls pages, rooms, meetings and background, as enum constants.
 */
package com.selbelor.meet.chat

enum class CallsPage { rooms, meetings, background }
