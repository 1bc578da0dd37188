/*
 * Finds the nearest mapped way to the approach point that carries turn-lane tags for the travel
 * direction, and turns its lane string into Lane entries. fetch runs the Overpass query, picks the
 * way, then uses wantedValues to mark which lanes fit the maneuver and glyph to draw each lane's
 * arrows. Null comes back on any query failure, when no way matches, or when fewer than two lanes
 * or no recommended lane result.
 */
package com.solmetix.app

import java.util.Locale
import org.json.JSONException

/**
 * Overpass lane data near the user, narrowed to the road they're approaching,
 * matched to the upcoming maneuver. Returns the lanes with their arrow glyphs
 * and which of them fit the maneuver, or null. Approach-only and best-effort.
 */
object LaneGuide {

    @Throws(JSONException::class)
    fun fetch(approach: LatLng, bearing: Double, maneuver: Maneuver): List<Lane>? {
        // Selects highway ways within 30 m whose turn:lanes, turn:lanes:forward or
        // turn:lanes:backward key has any value; Locale.US keeps a dot as the decimal separator.
        val q = ("[out:json][timeout:8];way(around:30,%.6f,%.6f)[highway]" +
            "[~\"^turn:lanes(:forward|:backward)?\$\"~\".\"];out tags geom;").format(
                Locale.US, approach.latitude, approach.longitude)
        // Any exception from the query becomes null here rather than propagating.
        val json = runCatching { Overpass.query(q, 12L) }.getOrNull() ?: return null
        val els = json.optJSONArray("elements") ?: return null

        var bestTags: String? = null
        var bestDist = Double.MAX_VALUE
        for (i in 0 until els.length()) {
            val tags = els.getJSONObject(i).optJSONObject("tags") ?: continue
            val geom = els.getJSONObject(i).optJSONArray("geometry") ?: continue
            if (geom.length() < 2) continue
            // bd and bearWay follow the way's closest segment, so the bearing comparison uses the
            // part of the way the user is actually on.
            var bd = Double.MAX_VALUE; var bearWay = 0.0
            for (g in 0 until geom.length() - 1) {
                val a = LatLng(geom.getJSONObject(g).getDouble("lat"), geom.getJSONObject(g).getDouble("lon"))
                val b = LatLng(geom.getJSONObject(g + 1).getDouble("lat"), geom.getJSONObject(g + 1).getDouble("lon"))
                val d = Geo.distToSegment(approach, a, b).first
                if (d < bd) { bd = d; bearWay = Geo.bearingDeg(a, b) }
            }
            // Under 40 degrees counts as travelling with the way and over 140 as against it;
            // anything between yields empty tags and the way is skipped.
            val fwd = Geo.angleDiff(bearWay, bearing) < 40.0
            val bwd = Geo.angleDiff(bearWay, bearing) > 140.0
            val oneway = tags.optString("oneway")
            val isOneway = oneway == "yes" || oneway == "1" ||
                tags.optString("highway") in setOf("motorway", "motorway_link")
            val laneTags = when {
                fwd && isOneway -> tags.optString("turn:lanes").ifBlank { tags.optString("turn:lanes:forward") }
                fwd -> tags.optString("turn:lanes:forward")
                // oneway=-1 means traffic runs against the drawn direction, so plain turn:lanes
                // applies when travelling backward.
                bwd && oneway == "-1" -> tags.optString("turn:lanes")
                bwd -> tags.optString("turn:lanes:backward")
                else -> ""
            }
            // On equal distance the earlier way is kept.
            if (laneTags.isNotBlank() && bd < bestDist) { bestDist = bd; bestTags = laneTags }
        }
        val raw = bestTags ?: return null
        val want = wantedValues(maneuver)
        val lanes = raw.split("|").map { lane ->
            val vals = lane.split(";").map { it.trim() }.map { if (it.isEmpty() || it == "none") "through" else it }
            // distinct merges duplicate arrows, so "left;sharp_left" shows a single ↰.
            Lane(vals.map { glyph(it) }.distinct().joinToString(""), vals.any { it in want })
        }
        return if (lanes.size >= 2 && lanes.any { it.recommended }) lanes else null
    }

    private fun wantedValues(m: Maneuver): Set<String> {
        // Gentle actions match slight and merge values before plain turns.
        val gentle = m.action == "keep" || m.action == "exit" || m.action == "ramp" ||
            m.action == "continueHighway"
        return when {
            m.action == "uTurn" -> setOf("reverse")
            m.direction == "right" && gentle -> setOf("slight_right", "right", "merge_to_right")
            m.direction == "left" && gentle -> setOf("slight_left", "left", "merge_to_left")
            m.direction == "right" -> setOf("right", "sharp_right", "slight_right")
            m.direction == "left" -> setOf("left", "sharp_left", "slight_left")
            else -> setOf("through")
        }
    }

    /**
     * Any value not listed, including through, is drawn as ↑.
     */
    private fun glyph(v: String) = when (v) {
        "left", "sharp_left" -> "↰"
        "slight_left", "merge_to_left" -> "↖"
        "right", "sharp_right" -> "↱"
        "slight_right", "merge_to_right" -> "↗"
        "reverse" -> "↶"
        else -> "↑"
    }
}
