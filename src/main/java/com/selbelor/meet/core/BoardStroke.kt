/*
 * Models one whiteboard stroke and converts it to and from loosely typed map payloads. from turns
 * an untyped dictionary into a stroke, returning null when id or tool is missing or unknown and
 * clamping width. wire goes the other way, capping the number of points and rounding them for
 * sending. newID makes fresh stroke identifiers.
 */
package com.selbelor.meet.core

import java.util.UUID
import kotlin.math.max
import kotlin.math.min

// Tracé du tableau blanc.
data class BoardStroke(
    val id: String,
    var tool: Tool,
    var color: String,       // hex "#rrggbb"
    var width: Double,       // 0.5…100
    var points: List<CGPoint>, // normalisés 0…1
    var text: String? = null,
    var shape: Shape? = null,
    var by: String = ""
) {
    enum class Tool(val rawValue: String) {
        pen("pen"), highlighter("highlighter"), text("text"), shape("shape");

        val id: String get() = rawValue
    }

    enum class Shape(val rawValue: String) {
        rect("rect"), ellipse("ellipse"), arrow("arrow");

        val id: String get() = rawValue
    }

    companion object {
        // Parse défensif (payload malformé → null, jamais de crash) + borns.
        fun from(any: Any?): BoardStroke? {
            val d = dictOf(any) ?: return null
            val id = str(d, "id"); if (id.isNullOrEmpty()) return null
            // An absent or unrecognised tool rejects the whole stroke, unlike shape below.
            val tool = Tool.entries.firstOrNull { it.rawValue == (str(d, "tool") ?: "") } ?: return null
            val color = str(d, "color") ?: "#000000"
            // Width defaults to 3 and is clamped, so 250 becomes 100 and 0.1 becomes 0.5.
            val width = max(0.5, min(100.0, StageNumber.double(d["width"] ?: 3)))
            val rawPts = (d["points"] as? List<*>) ?: emptyList<Any?>()
            val pts = rawPts.mapNotNull { el ->
                val p = el as? List<*> ?: return@mapNotNull null
                // Point entries with fewer than two numbers are dropped, and anything past the
                // second number is ignored.
                if (p.size < 2) return@mapNotNull null
                CGPoint(StageNumber.double(p[0]), StageNumber.double(p[1]))
            }
            val txt = str(d, "text")
            // An unknown shape name becomes null instead of rejecting the stroke.
            val shp = str(d, "shape")?.let { s -> Shape.entries.firstOrNull { it.rawValue == s } }
            val by = str(d, "by") ?: ""
            return BoardStroke(id, tool, color, width, pts, txt, shp, by)
        }

        fun newID(): String {
            // Twenty lowercase hex digits from a random UUID, prefixed with s, give a 21-character
            // id.
            val hex = UUID.randomUUID().toString().replace("-", "").take(20).lowercase()
            return "s$hex"
        }
    }

    private fun wireRound(v: Double): Double {
        val c = min(1.0, max(0.0, v))
        // Clamps to 0…1 and then rounds to four decimals, so 0.123456 gives 0.1235 and 1.7 gives
        // 1.0.
        return Math.rint(c * 10000) / 10000
    }

    // Forme JSON-compatible (Map) : nombres en Double. points bornés à 2000.
    // Coordonnées bornées à 0…1 et arrondies à 4 décimales.
    val wire: Map<String, Any>
        get() {
            val pts = points.take(2000).map { p ->
                listOf<Any>(wireRound(p.x), wireRound(p.y))
            }
            val d = linkedMapOf<String, Any>(
                "id" to id, "tool" to tool.rawValue, "color" to color,
                "width" to width, "points" to pts
            )
            text?.let { d["text"] = it }
            shape?.let { d["shape"] = it.rawValue }
            return d
        }
}
