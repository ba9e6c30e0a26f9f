package com.selbelor.meet.captions

/** One ElevenLabs voice: its id, which the text-to-speech request names, and its name for the pickers. */
data class ElevenVoice(val id: String, val name: String)
