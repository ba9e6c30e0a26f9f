/*
 * Exception for notes errors, with a message that is never null.
 */
package com.selbelor.meet.notes

class NotesFailure(override val message: String) : Exception(message)
