/*
 * Wraps one nullable DocsCellValue as a single cell change record.
 */
package com.selbelor.meet.docs

internal data class DocsCellChange(val value: DocsCellValue?)
