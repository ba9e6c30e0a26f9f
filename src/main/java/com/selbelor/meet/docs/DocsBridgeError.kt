package com.selbelor.meet.docs

/** A contract-violating bridge message, identified by one code. */
internal data class DocsBridgeError(val code: String) : Exception(code)
