package com.solmetix.app

import kotlin.math.PI
import kotlin.math.cos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** NavEngine's matching, prompt tiers and off-route count, and RouteGeometry, on a 4 km road due north. */
class NavEngineTest {
    private val degPerM = 180 / PI / 6371000.0

    /** The point [m] metres along the road, [eastM] metres east of it. */
    private fun at(m: Double, eastM: Double = 0.0) =
        LatLng(32.0 + m * degPerM, -96.8 + eastM * degPerM / cos(32.0 * PI / 180))

    /** 21 points 200 m apart, 20 m/s, limit 20 m/s on the first half and 30 after; a right turn at 3 km. */
    private val route = TruckRoute(
        points = List(21) { at(it * 200.0) },
        maneuvers = listOf(
            Maneuver(0, "depart", "", "Head north. Go for 3 km"),
            Maneuver(15, "turn", "right", "Turn right onto Main Street. Go for 1 km"),
            Maneuver(20, "arrive", "", "Arrive at your destination."),
        ),
        lengthMeters = 4000.0, durationSec = 200.0, baseDurationSec = 200.0, warnings = emptyList(),
        speedLimitMps = FloatArray(21) { if (it < 10) 20f else 30f }, timeAtSec = DoubleArray(21) { it * 10.0 },
    )

    @Test
    fun matchesPositionInterpolatesTimeAndSearchesNearTheLastMatch() {
        val e = NavEngine(route)
        val u = e.update(at(1100.0, eastM = 30.0), 5f)
        assertEquals(5, u.pointIndex)
        assertEquals(1100.0, u.alongM, 0.5)
        assertEquals(2900.0, u.remainingM, 0.5)
        assertEquals(145.0, u.remainingSec, 0.1)             // 200 - (50 + 0.5 × 10)
        assertEquals("turn", u.next!!.action)                // depart never counts as next
        assertEquals(1900.0, u.distToNextM, 0.5)
        assertEquals(20f, u.speedLimitMps)
        assertEquals(30f, e.update(at(3100.0), 5f).speedLimitMps)
        // After a match at index 15 only 5 segments back are searched: the start maps to index 10.
        val back = e.update(at(0.0), 5f)
        assertEquals(10, back.pointIndex)
        assertEquals(2000.0, back.alongM, 0.5)
    }

    @Test
    fun promptsOncePerTierClosestTierFirstThenArrives() {
        val e = NavEngine(route)
        val said = listOf(1000.0, 1500.0, 1550.0, 2700.0, 2950.0, 2960.0, 3700.0, 3950.0).map { e.update(at(it), 5f).speak }
        assertEquals(listOf(
            null,
            "In 1 mile, turn right onto Main Street.",
            null,
            "In a quarter mile, turn right onto Main Street.",
            "Turn right onto Main Street.",
            null,
            // First seen inside 400 m: the mile tier is never spoken.
            "In a quarter mile, your destination is ahead.",
            "You have arrived at your destination.",
        ), said)
        assertFalse(e.update(at(3955.0), 5f).arrived)         // 45 m left
        assertTrue(e.update(at(3970.0), 5f).arrived)
    }

    @Test
    fun offRouteOnlyAfterFourStrayFixesInARow() {
        val e = NavEngine(route)
        fun off(m: Double, acc: Float = 5f) = e.update(at(m, eastM = 100.0), acc)
        assertEquals(listOf(false, false, false), (1..3).map { off(600.0).offRoute })
        assertFalse(e.update(at(620.0), 5f).offRoute)         // back on the road: the count restarts
        assertEquals(listOf(false, false, false), (1..3).map { off(640.0).offRoute })
        assertFalse(off(650.0, acc = 500f).offRoute)          // poor accuracy widens the tolerance to 120 m
        assertEquals(listOf(false, false, false), (1..3).map { off(660.0).offRoute })
        val lost = off(1500.0)
        assertTrue(lost.offRoute)
        assertNull(lost.speak)                                // no prompt while off the road
        assertEquals("In 1 mile, turn right onto Main Street.", e.update(at(1500.0), 5f).speak)
    }

    @Test
    fun routeGeometryMeasuresProjectsAndIndexes() {
        val g = route.geometry
        assertEquals(4000.0, g.totalM, 0.5)
        assertEquals(200.0, g.cumulative[1], 0.01)
        val p = g.project(at(450.0, eastM = 40.0))
        assertEquals(2, p.index)
        assertEquals(450.0, p.alongM, 0.5)
        assertEquals(40.0, p.offRouteM, 0.5)
        // Before the start it clamps to the first point; a window limits the segments searched.
        assertEquals(0.0, g.project(at(-100.0)).alongM, 0.0)
        assertEquals(100.0, g.project(at(-100.0)).offRouteM, 0.5)
        assertEquals(2000.0, g.project(at(450.0), from = 10, to = 12).alongM, 0.5)
        // indexAt: the first point at or after a distance; past the end, the last point.
        assertEquals(listOf(0, 3, 3, 20), listOf(0.0, 400.0 + 1e-6, 600.0 - 1e-6, 9000.0).map { g.indexAt(it) })
    }
}
