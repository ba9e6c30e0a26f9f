/*
 * A list cell value is either text or a boolean, nothing else.
 */
package com.selbelor.meet.docs

sealed class DocsCellValue {
    data class Text(val value: String) : DocsCellValue()
    data class Bool(val value: Boolean) : DocsCellValue()
}
