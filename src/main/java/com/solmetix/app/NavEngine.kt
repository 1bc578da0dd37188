/*
 * Matches each GPS fix to the route and turns the projected position into remaining distance and
 * time, the next maneuver, off-route and arrival flags, a speed limit and at most one voice
 * advisory per call. After the first fix, each update searches only a window around the previous
 * match, so fixes should arrive in travel order. Spoken tiers are remembered per maneuver, so each
 * tier fires at most once. approach walks back along cumulative distances to find the point and
 * bearing from which a maneuver is reached.
 */
package com.solmetix.app

import kotlin.math.max
import kotlin.math.min

class NavEngine(val route: TruckRoute) {

    /** One engine tick. [speak] is non-null when a voice advisory should fire. */
    data class Update(
        val next: Maneuver?,
        val nextIndex: Int,
        val distToNextM: Double,
        val alongM: Double,
        val pointIndex: Int,
        val remainingM: Double,
        val remainingSec: Double,
        val offRoute: Boolean,
        val arrived: Boolean,
        val speak: String?,
        val speedLimitMps: Float
    )

    private val pts = route.points
    private val geo = route.geometry
    private val cum = geo.cumulative
    private var idx = 0                 // last matched point index
    private var firstFix = true
    private var offRouteHits = 0

    // distance tiers at which an advisory fires (meters)
    private val tiers = doubleArrayOf(1609.0, 400.0, 90.0)
    private val spoken = HashMap<Int, MutableSet<Int>>()  // maneuverIndex -> tiers fired

    /**
     * Derives every Update field from one projection, and mutates idx, firstFix, offRouteHits and
     * spoken, so successive calls depend on each other.
     */
    fun update(pos: LatLng, accuracyM: Float): Update {
        // After the first fix, only search a bounded window around the last match.
        val start = if (firstFix) 0 else max(0, idx - 5)
        // The first fix searches every segment, and later fixes search from 5 points back to 400
        // ahead. For example, idx 100 on a 1000-point route gives 95..500. pts.size - 2 is the
        // last segment start, because a segment also reads index + 1.
        val end = if (firstFix) pts.size - 2 else min(pts.size - 2, idx + 400)
        firstFix = false
        val proj = geo.project(pos, start, end)
        idx = proj.index

        val alongM = proj.alongM
        val remaining = (geo.totalM - alongM).coerceAtLeast(0.0)

        val segLen = cum[proj.index + 1] - cum[proj.index]
        // Clamped so a projection slightly past either end still interpolates. A zero-length
        // segment uses 0 to avoid dividing by zero.
        val frac = if (segLen > 0) ((alongM - cum[proj.index]) / segLen).coerceIn(0.0, 1.0) else 0.0
        // Interpolates the per-point time table. At frac 0.5 between 300 s and 320 s on a 1000 s
        // route, remSec is 1000 - 310 = 690.
        val remSec = (route.durationSec -
            (route.timeAtSec[proj.index] + (route.timeAtSec[proj.index + 1] - route.timeAtSec[proj.index]) * frac))
            .coerceAtLeast(0.0)

        // Tolerance grows with the reported accuracy but is capped at 120 m.
        val tolerance = 60.0 + accuracyM.coerceAtMost(60f)
        // Any fix within tolerance resets the counter.
        offRouteHits = if (proj.offRouteM > tolerance) offRouteHits + 1 else 0
        val offRoute = offRouteHits >= 4   // several consecutive fixes off the path

        // Finds the first maneuver strictly past the matched segment, skipping depart. The result
        // is -1 when there is none, and getOrNull then yields null.
        val nextIdx = route.maneuvers.indexOfFirst {
            it.pointIndex > proj.index && it.action != "depart"
        }
        val next = route.maneuvers.getOrNull(nextIdx)
        // pointIndex is clamped to the last point. With no maneuver ahead, the whole remaining
        // distance is used.
        val distToNext = if (next != null) (cum[next.pointIndex.coerceAtMost(pts.size - 1)] - alongM).coerceAtLeast(0.0) else remaining

        var speak: String? = null
        if (next != null && !offRoute) {
            // Picks the nearest tier already reached. At 350 m, tiers 1609 and 400 qualify, so
            // index 1 is chosen.
            val tier = tiers.indices.lastOrNull { i -> distToNext <= tiers[i] }
            if (tier != null) {
                val done = spoken.getOrPut(nextIdx) { mutableSetOf() }
                // add returns false for a tier that already fired, so repeated fixes stay silent.
                // A driver first seen at 80 m gets tier 2, and the farther tiers are then never
                // spoken.
                if (done.add(tier)) {
                    // first time at this tier: mark it and all farther tiers as spoken
                    for (t in 0..tier) done.add(t)
                    speak = when {
                        next.action == "arrive" && tier == 2 -> "You have arrived at your destination."
                        next.action == "arrive" -> "In ${Fmt.spokenDistance(distToNext)}, your destination is ahead."
                        next.action == "stop" && tier == 2 -> "You have reached your stop."
                        next.action == "stop" -> "In ${Fmt.spokenDistance(distToNext)}, your stop is ahead."
                        // At the closest tier, the maneuver's own phrase is spoken without a
                        // distance prefix.
                        tier == 2 -> next.spoken
                        else -> "In ${Fmt.spokenDistance(distToNext)}, " +
                            next.spoken.replaceFirstChar { it.lowercase() }
                    }
                }
            }
        }
        // Depends only on remaining route distance, not on the arrive maneuver or the off-route
        // state.
        val arrived = remaining < 40.0

        // A missing limit yields 0f.
        val limit = route.speedLimitMps.getOrElse(proj.index) { 0f }
        return Update(next, nextIdx, distToNext, alongM, proj.index,
            remaining, remSec, offRoute, arrived, speak, limit)
    }

    /**
     * (point, bearing) of the route about [backM] meters before [maneuver],
     * with the bearing of travel at that point.
     */
    fun approach(maneuver: Maneuver, backM: Double = 80.0): Pair<LatLng, Double> {
        // Clamped to at least 1 so there is an earlier point to walk back to.
        val end = maneuver.pointIndex.coerceIn(1, pts.size - 1)
        var start = end
        // Stops once at least backM of route lies between start and end, or at the route start.
        while (start > 0 && cum[end] - cum[start] < backM) start--
        val aFrom = pts[max(0, start - 1)]
        val aTo = pts[start]
        // When start is 0, or two points are equal, aFrom equals aTo, so the bearing falls back to
        // start-to-end.
        val brg = if (aFrom == aTo) Geo.bearingDeg(pts[start], pts[end]) else Geo.bearingDeg(aFrom, aTo)
        return pts[start] to brg
    }
}
