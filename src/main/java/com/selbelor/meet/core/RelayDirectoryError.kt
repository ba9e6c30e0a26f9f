/*
 * Exception carrying a short refusal code such as schema, sig, size or expired.
 */
package com.selbelor.meet.core

class RelayDirectoryError(val code: String) : Exception("the relay directory was refused ($code)")
