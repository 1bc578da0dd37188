package com.solmetix.app

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Geometry helpers working in a flat local-meters projection.
object Geo {
    private const val EARTH_R = 6371000.0
    private const val RAD = Math.PI / 180.0

    // Project a lat/lng into local meters around a reference latitude.
    private fun project(p: LatLng, refLat: Double): Pair<Double, Double> {
        // Longitude is scaled by cos(refLat) so east-west meters shrink toward the poles. Error
        // grows as points move away from refLat.
        val x = p.longitude * RAD * EARTH_R * cos(refLat * RAD)
        val y = p.latitude * RAD * EARTH_R
        return x to y
    }

    // Distance in meters between two points (flat projection).
    fun meters(a: LatLng, b: LatLng): Double {
        val (ax, ay) = project(b, a.latitude)
        val (bx, by) = project(a, a.latitude)
        val dx = ax - bx; val dy = ay - by
        return sqrt(dx * dx + dy * dy)
    }

    // Distance in meters from point p to segment a-b. Returns (distance, 0..1 along)
    fun distToSegment(p: LatLng, a: LatLng, b: LatLng): Pair<Double, Double> {
        // All three points are projected at p's latitude so they share one scale.
        val refLat = p.latitude
        val (px, py) = project(p, refLat)
        val (ax, ay) = project(a, refLat)
        val (bx, by) = project(b, refLat)
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment gives t = 0, so the distance is to a. Otherwise t is clamped to
        // 0..1, so the closest point stays on the segment.
        val t = if (len2 == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val cx = ax + t * dx; val cy = ay + t * dy
        val ex = px - cx; val ey = py - cy
        return sqrt(ex * ex + ey * ey) to t
    }

    // Bearing from a to b in degrees [0,360).
    fun bearingDeg(a: LatLng, b: LatLng): Double {
        val y = sin((b.longitude - a.longitude) * RAD) * cos(b.latitude * RAD)
        val x = cos(a.latitude * RAD) * sin(b.latitude * RAD) -
                sin(a.latitude * RAD) * cos(b.latitude * RAD) * cos((b.longitude - a.longitude) * RAD)
        // atan2 gives -180..180 degrees. Adding 360 then taking % 360 maps it to [0,360), e.g. -90
        // becomes 270.
        return ((atan2(y, x) / RAD) + 360) % 360
    }

    // Smallest angle between two headings, 0..180.
    fun angleDiff(a: Double, b: Double): Double {
        val d = abs(a - b) % 360
        // For example, 350 and 10 give d = 340, which returns 20.
        return if (d > 180) 360 - d else d
    }

    // Decimate a dense point list: always keep first/last.
    fun thin(points: List<LatLng>, minGapM: Double): List<LatLng> {
        if (points.size <= 2) return points
        val out = ArrayList<LatLng>()
        out.add(points.first())
        for (i in 1 until points.size - 1) {
            // The gap is measured from the last kept point, not from the previous input point.
            if (meters(out.last(), points[i]) >= minGapM) out.add(points[i])
        }
        // The last point is kept even when it is closer than minGapM to the one before it.
        out.add(points.last())
        return out
    }

    // Decode an encoded polyline (default precision 6) into points.
    fun decodePolyline(encoded: String, precision: Int = 6): List<LatLng> {
        val factor = Math.pow(10.0, precision.toDouble())
        val out = ArrayList<LatLng>()
        var i = 0
        var lat = 0L
        var lng = 0L
        fun next(): Long {
            var result = 0L
            var shift = 0
            var b: Int
            do {
                b = encoded[i++].code - 63
                // Each character carries 5 value bits. Bit 32 (b >= 32) means another chunk
                // follows.
                result = result or ((b and 31).toLong() shl shift)
                shift += 5
            } while (b >= 32)
            // Zigzag sign: odd results are negative. For example, 3 decodes to -2 and 4 decodes to
            // 2.
            return if (result and 1L != 0L) (result shr 1).inv() else (result shr 1)
        }
        while (i < encoded.length) {
            // Values are deltas from the previous point, so lat and lng accumulate.
            lat += next()
            lng += next()
            out.add(LatLng(lat / factor, lng / factor))
        }
        return out
    }
}
