/*
 * Turns decoded JSON message bodies into typed DocsInbound values and throws DocsBridgeError with
 * a short code (shape, base64, too_large or unknown) at the first rule that fails. parse picks a
 * branch from the string field t, and each branch uses the shared helpers: view reads v through
 * whole, base64 decodes byte fields under a byte cap, and listModel checks a whole list model.
 * Inside one listModel call, the set of column ids built from cols is then used to check every
 * row's cells, so columns are always parsed before rows.
 */
package com.selbelor.meet.docs

import com.selbelor.meet.chat.characterCount
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.JSONSerialization
import java.util.Base64

object DocsBridgeParse {
    private const val maxSafe = 9_007_199_254_740_991.0

    // Strict standard Base64: only the canonical encoding of at most `max` bytes is accepted.
    fun base64(value: Any?, max: Int, allowEmpty: Boolean = false): ByteArray {
        val s = (value as? String) ?: throw DocsBridgeError("shape")
        if (s.isEmpty()) {
            // An empty string gives an empty array only when allowEmpty is set; parse never sets
            // it, so an empty byte field there is a base64 error.
            if (allowEmpty) return ByteArray(0)
            throw DocsBridgeError("base64")
        }
        val utf8c = s.toByteArray(Charsets.UTF_8)
        // This is a cheap length bound checked before decoding: max bytes encode to at most ((max
        // + 2) / 3) * 4 characters, so max 1024 allows 1368 characters and 8388608 allows
        // 11184812.
        if (utf8c.size > ((max + 2) / 3) * 4) throw DocsBridgeError("too_large")
        // The check runs on UTF-8 bytes, so any non-ASCII character fails, because its bytes are
        // all 0x80 or above; where '=' may appear is settled by decoding and re-encoding.
        val alpha =
            utf8c.all { b ->
                val c = b.toInt() and 0xff
                (c in 0x41..0x5A) || (c in 0x61..0x7A) || (c in 0x30..0x39) || c == 0x2B || c == 0x2F || c == 0x3D
            }
        // Unpadded input such as "QQ" fails here because its length is not a multiple of 4.
        if (!(alpha && (s.length % 4 == 0))) throw DocsBridgeError("base64")
        val bytes =
            try {
                Base64.getDecoder().decode(s)
            } catch (e: IllegalArgumentException) {
                throw DocsBridgeError("base64")
            }
        // Re-encoding must give back the same text, so non-canonical padding bits are rejected.
        if (Base64.getEncoder().encodeToString(bytes) != s) throw DocsBridgeError("base64")
        // The character bound can still let through up to two bytes over max; for max 1024, 1368
        // characters can decode to 1026 bytes, so the decoded size is checked again.
        if (bytes.size > max) throw DocsBridgeError("too_large")
        return bytes
    }

    // A non-negative whole number no greater than 2^53 - 1, else null (NaN included).
    fun whole(value: Any?): Long? {
        val d = (value as? Number)?.toDouble() ?: return null
        // For example, 3.0 gives 3, 2.5 and -1 give null, and infinity is above maxSafe; NaN fails
        // the rint test because NaN never equals itself.
        if (d < 0 || d > maxSafe || Math.rint(d) != d) return null
        return d.toLong()
    }

    // The view number `v`; missing, non-whole or above Int.MAX_VALUE is a shape error.
    fun view(o: Map<String, Any?>): Int {
        val l = o["v"]?.let { whole(it) } ?: throw DocsBridgeError("shape")
        // A value such as 3000000000 passes whole but is above 2147483647, so it is a shape error.
        if (l > Int.MAX_VALUE) throw DocsBridgeError("shape")
        return l.toInt()
    }

    // Unicode letters, marks and numbers.
    private fun alphanumeric(cp: Int): Boolean {
        // getType returns an Int while the category constants are Byte, hence the conversion;
        // connector punctuation such as '_' is not in this list, so callers have to allow it
        // separately.
        val t = Character.getType(cp).toByte()
        return t == Character.UPPERCASE_LETTER || t == Character.LOWERCASE_LETTER ||
            t == Character.TITLECASE_LETTER || t == Character.MODIFIER_LETTER ||
            t == Character.OTHER_LETTER || t == Character.NON_SPACING_MARK ||
            t == Character.ENCLOSING_MARK || t == Character.COMBINING_SPACING_MARK ||
            t == Character.DECIMAL_DIGIT_NUMBER ||
            t == Character.LETTER_NUMBER || t == Character.OTHER_NUMBER
    }

    // Unknown message types are rejected with "unknown".
    fun parse(body: Any?): DocsInbound {
        val o = (body as? Map<*, *>)?.let { @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>) } ?: throw DocsBridgeError("shape")
        val t = (o["t"] as? String) ?: throw DocsBridgeError("shape")
        // Every branch except ready and error reads the view number v; error carries no view.
        return when (t) {
            "ready" -> DocsInbound.Ready
            "batch" -> {
                val batch = o["batch"]?.let { whole(it) }
                // A batch count that is missing, 0 or fractional is a shape error, and it is
                // checked before v is read.
                if (batch == null || batch < 1) throw DocsBridgeError("shape")
                // Update payloads u (and sv) are capped at 8388608 decoded bytes, while the aware
                // fields a and h are capped at 1024 bytes each.
                DocsInbound.Batch(view(o), batch, base64(o["u"], 8388608))
            }
            "snapshot" ->
                DocsInbound.Snapshot(
                    view(o),
                    base64(o["u"], 8388608),
                    base64(o["sv"], 8388608),
                )
            "aware" ->
                DocsInbound.Aware(
                    view(o),
                    base64(o["a"], 1024),
                    base64(o["h"], 1024),
                )
            "verdict" -> {
                val snap = o["snap"] as? String
                val ok = o["ok"] as? Boolean
                // ok must be a real boolean, so the string "true" fails the cast, and snap must
                // pass ChatE2EE.isHex with 16.
                if (snap == null || !ChatE2EE.isHex(snap, 16) || ok == null) {
                    throw DocsBridgeError("shape")
                }
                DocsInbound.Verdict(view(o), snap, ok)
            }
            "change" -> DocsInbound.Change(view(o), base64(o["u"], 8388608))
            "title" -> {
                val title = o["title"] as? String
                if (title == null) throw DocsBridgeError("shape")
                val n = title.characterCount()
                if (n !in 1..200) {
                    // The error code depends on which bound failed: 0 characters gives shape and
                    // 201 gives too_large.
                    throw DocsBridgeError(if (n != 0) "too_large" else "shape")
                }
                DocsInbound.Title(view(o), title)
            }
            "link" -> {
                val href = o["href"] as? String
                if (href == null) throw DocsBridgeError("shape")
                // Only an upper bound applies, so an empty href is accepted.
                if (href.characterCount() > 2000) {
                    throw DocsBridgeError("too_large")
                }
                DocsInbound.Link(view(o), href)
            }
            // Error codes: non-empty, at most 40 characters of letters, marks, numbers or '_'.
            "error" -> {
                val c = o["code"] as? String
                // The cheap length checks run before the scan over each code point; "db_timeout"
                // passes, while "db-timeout" fails because '-' is punctuation.
                if (c == null || c.isEmpty() || (c.characterCount() > 40) ||
                    !c.codePoints().allMatch { alphanumeric(it) || it == 95 }
                ) {
                    throw DocsBridgeError("shape")
                }
                DocsInbound.Error(c)
            }
            "list" -> DocsInbound.ListUpdate(view(o), listModel(o["model"]))
            else -> throw DocsBridgeError("unknown")
        }
    }

    // A list whose elements are all objects, else null.
    private fun objects(v: Any?): List<Map<String, Any?>>? {
        // The result is null for a non-list or when any element is not a map, so one bad element
        // rejects the whole list; an empty list passes.
        val arr = v as? List<*> ?: return null
        if (arr.any { it !is Map<*, *> }) return null
        @Suppress("UNCHECKED_CAST")
        return arr as List<Map<String, Any?>>
    }

    fun listModel(value: Any?): DocsListModel {
        @Suppress("UNCHECKED_CAST")
        val model = (value as? Map<String, Any?>) ?: throw DocsBridgeError("shape")
        // Bound the serialized size of the whole model before walking it.
        val canonical =
            try {
                JSONSerialization.data(model)
            } catch (e: Exception) {
                throw DocsBridgeError("shape")
            }
        // Size is checked before any field is read, so an oversized model gives too_large even if
        // it is otherwise well formed.
        if (canonical.size > 2097152) {
            throw DocsBridgeError("too_large")
        }
        val columns =
            objects(model["cols"])
                ?: throw DocsBridgeError("shape")
        val rows =
            objects(model["rows"])
                ?: throw DocsBridgeError("shape")
        // More than 50 columns or 5000 rows is a shape error, not too_large.
        if (columns.size > 50 || rows.size > 5000) {
            throw DocsBridgeError("shape")
        }

        val parsedColumns = mutableListOf<DocsListColumn>()
        val columnIds = mutableSetOf<String>()
        for (dict in columns) {
            val id = dict["id"] as? String
            val name = dict["name"] as? String
            val columnType = dict["type"] as? String
            // options is required: a missing list, or a list holding any non-string, becomes null
            // and fails below, while an empty list is accepted.
            val options = (dict["options"] as? List<*>)?.takeIf { list -> list.all { it is String } }?.map { it as String }
            val index = dict["index"]?.let { whole(it) }
            // columnIds.add returns false for a repeated id, so a duplicate column id is a shape
            // error.
            if (
                id == null || !ChatE2EE.isHex(id, 4) || !columnIds.add(id) ||
                    name == null || name.isEmpty() || name.characterCount() > 60 ||
                    columnType == null || columnType !in DocsLimits.colTypes ||
                    options == null || options.size > 50 ||
                    options.any { it.isEmpty() || it.characterCount() > 60 } ||
                    index == null || index > Int.MAX_VALUE
            ) {
                throw DocsBridgeError("shape")
            }
            parsedColumns.add(
                DocsListColumn(
                    id = id,
                    name = name,
                    type = columnType,
                    options = options,
                    index = index.toInt(),
                ),
            )
        }

        val parsedRows = mutableListOf<DocsListRow>()
        for (dict in rows) {
            val position = dict["index"]?.let { whole(it) }
            val rowId = dict["id"] as? String
            val cellsValue = dict["cells"]
            // Row ids have only an upper bound of 64, so an empty id passes.
            if (position == null || position > Int.MAX_VALUE || rowId == null ||
                rowId.characterCount() > 64 ||
                cellsValue !is Map<*, *>
            ) {
                throw DocsBridgeError("shape")
            }
            @Suppress("UNCHECKED_CAST")
            val qObjects = cellsValue as Map<String, Any?>
            val cells = mutableMapOf<String, DocsCellValue>()
            // Cells may only refer to declared columns.
            for ((key, rawValue) in qObjects) {
                // All columns are parsed before this loop, so columnIds is complete here; a cell
                // naming an undeclared column rejects the whole model.
                if (!columnIds.contains(key)) {
                    throw DocsBridgeError("shape")
                }
                // Only booleans and strings are accepted, so numbers and null are shape errors;
                // overlong text is also a shape error rather than too_large.
                cells[key] =
                    when (rawValue) {
                        is Boolean -> DocsCellValue.Bool(rawValue)
                        is String -> {
                            if (rawValue.characterCount() > 2000) {
                                throw DocsBridgeError("shape")
                            }
                            DocsCellValue.Text(rawValue)
                        }
                        else -> throw DocsBridgeError("shape")
                    }
            }
            parsedRows.add(DocsListRow(index = position.toInt(), rowID = rowId, cells = cells))
        }
        // Columns and rows keep their incoming order; their index fields are stored but not used
        // for sorting.
        return DocsListModel(cols = parsedColumns, rows = parsedRows)
    }
}
