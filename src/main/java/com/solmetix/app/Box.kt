package com.solmetix.app

import kotlin.math.PI
import kotlin.math.cos

/** Axis-aligned region used for corridor filtering. */
data class Box(val south: Double, val west: Double, val north: Double, val east: Double) {
    // Not wrap-aware: boxes crossing the antimeridian aren't handled.
    fun contains(p: LatLng): Boolean =
        p.latitude in south..north && p.longitude in west..east

    companion object {
        /** Box reaching [meters] from [c] in every direction. */
        fun around(c: LatLng, meters: Double): Box {
            // One degree of latitude is about 111,320 m, so 1,000 m gives about 0.009°.
            val dLat = meters / 111_320.0
            // Longitude degrees shrink with cos(latitude); the 0.01 floor keeps the divisor
            // non-zero at the poles, capping width at 100× the latitude span.
            val dLng = meters / (111_320.0 * cos(c.latitude * PI / 180).coerceAtLeast(0.01))
            return Box(c.latitude - dLat, c.longitude - dLng, c.latitude + dLat, c.longitude + dLng)
        }

        /**
         * points must be non-empty, since minOf throws on an empty list.
         */
        fun of(points: List<LatLng>, padM: Double = 0.0): Box {
            var b = Box(
                south = points.minOf { it.latitude },
                west = points.minOf { it.longitude },
                north = points.maxOf { it.latitude },
                east = points.maxOf { it.longitude }
            )
            if (padM > 0) {
                // Pad with conservative meter-based deltas.
                val sw = around(LatLng(b.south, b.west), padM)
                val ne = around(LatLng(b.north, b.east), padM)
                b = Box(sw.south, sw.west, ne.north, ne.east)
            }
            return b
        }
    }
}
