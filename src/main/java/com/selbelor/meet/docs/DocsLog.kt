/*
 * Writes a docs code to the Android info log, tagged docs.
 */
package com.selbelor.meet.docs

import android.util.Log

object DocsLog {
    fun code(code: String) {
        Log.i("docs", "docs: $code")
    }
}
