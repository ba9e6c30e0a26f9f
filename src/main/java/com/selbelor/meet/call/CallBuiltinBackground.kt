package com.selbelor.meet.call

/** One of the built-in backgrounds: the recipe [id] and the name the picker shows. */
data class CallBuiltinBackground(val id: String, val name: String)
