package com.selbelor.meet.docs

/** A message id with its encoded payload fields. */
class DocsSealed(val mid: String, val enc: Map<String, Any>)
