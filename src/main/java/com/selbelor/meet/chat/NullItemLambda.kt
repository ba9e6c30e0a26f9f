package com.selbelor.meet.chat

// Default content type for list items: none.
object NullItemLambda : (Any?) -> Nothing? { override fun invoke(it: Any?) = null }
