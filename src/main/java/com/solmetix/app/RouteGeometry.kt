/*
 * Snaps points onto a polyline and maps along-route metres back to point indices. Both use the
 * running distances built once in init.
 */
package com.solmetix.app

// A route's geometry: cumulative distance + nearest-segment projection.
class RouteGeometry(val points: List<LatLng>) {
    val cumulative = DoubleArray(points.size)
    init { for (i in 1 until points.size) cumulative[i] = cumulative[i - 1] + Geo.meters(points[i - 1], points[i]) }

    val totalM: Double get() = cumulative.last()

    fun project(p: LatLng, from: Int = 0, to: Int = points.size - 2): RoutePosition {
        var best = from; var bd = Double.MAX_VALUE; var bt = 0.0
        for (i in from.coerceAtLeast(0)..to.coerceAtMost(points.size - 2)) {
            val r = Geo.distToSegment(p, points[i], points[i + 1])
            if (r.first < bd) { bd = r.first; best = i; bt = r.second }
        }
        // Interpolates within the nearest segment, so cumulative 100 and 160 with fraction 0.5
        // give 130 m. At least two points are needed.
        val along = cumulative[best] + (cumulative[best + 1] - cumulative[best]) * bt
        return RoutePosition(best, along, bd)
    }

    // index of the first geometry point at/after an along-distance
    fun indexAt(alongM: Double): Int {
        var lo = 0; var hi = points.size - 1
        // Lower-bound search, so cumulative [0, 50, 120] and 60 m give 2. Any distance past the
        // end gives the last index.
        while (lo < hi) { val mid = (lo + hi) / 2; if (cumulative[mid] < alongM) lo = mid + 1 else hi = mid }
        return lo
    }
}
