/*
 * Checks the two route readers against hand-written responses. Each provider's legs or sections
 * become one TruckRoute with joined points, maneuver indices, stops, per-point times and warnings,
 * and an empty answer becomes a RouteException. The file then checks that Router reports a refusal
 * from HERE without asking Valhalla, and tests the HOS planner's lookups: the route index for a
 * time and the parking before a break.
 */
package com.solmetix.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The routers' readers, Router's handling of a HERE refusal and the HOS planner's route lookups. */
@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    private fun json(s: String) = JSONObject(s.replace('\'', '"'))
    /**
     * Fails unless the block throws a RouteException, which includes the case where it doesn't
     * throw at all, and otherwise returns the exception's message.
     */
    private fun refusal(block: () -> Unit): String? =
        runCatching(block).exceptionOrNull().also { assertTrue("$it", it is RouteException) }?.message

    @Test
    fun valhallaJoinsLegsIntoOneRouteWithStopsSignsAndTimes() {
        // Leg shapes at precision 6: "_p~iF~ps|U_ulLnnqC_mqNvxq`@" is (3.85,-12.02) (4.07,-12.095) (4.3252,-12.6453).
        val r = ValhallaRouter.parse(json("""{'trip': {'units': 'kilometers',
            'summary': {'length': 2.5, 'time': 60, 'has_toll': true, 'has_time_restrictions': true},
            'legs': [
              {'shape': '_p~iF~ps|U_ulLnnqC_mqNvxq`@', 'maneuvers': [
                {'type': 1, 'instruction': 'Drive north.', 'begin_shape_index': 0, 'end_shape_index': 1, 'time': 10},
                {'type': 20, 'instruction': 'Take exit 42.', 'verbal_pre_transition_instruction': 'Take exit 42 toward Chicago.',
                 'begin_shape_index': 1, 'end_shape_index': 2, 'time': 20,
                 'sign': {'exit_number_elements': [{'text': '42'}], 'exit_branch_elements': [{'text': 'I 80'}, {'text': 'I 94'}],
                          'exit_toward_elements': [{'text': 'Chicago'}], 'exit_name_elements': [{'text': 'Main'}]}},
                {'type': 4, 'instruction': 'You have arrived at stop 1.', 'begin_shape_index': 2, 'end_shape_index': 2}]},
              {'shape': '_p~iF~ps|U_ulLnnqC', 'maneuvers': [
                {'type': 1, 'instruction': 'Drive on.', 'begin_shape_index': 0, 'end_shape_index': 1, 'time': 30},
                {'type': 6, 'instruction': 'You have arrived.', 'begin_shape_index': 1, 'end_shape_index': 1}]}]}}"""))
        // The first leg gives three points and the second two, appended as they are, so there are
        // 5 points and the second leg starts at index 3.
        assertEquals(LatLng(3.85, -12.02), r.points[0])
        assertEquals(5, r.points.size)
        // The second leg's depart is dropped and the first leg's arrive is a stop; indices run on across legs.
        assertEquals(listOf("depart" to 0, "exit" to 1, "stop" to 2, "arrive" to 4), r.maneuvers.map { it.action to it.pointIndex })
        val exit = r.maneuvers[1]
        // This maneuver's direction comes out as right. The sign text joins the branch and toward
        // texts with slashes and leaves out the exit name. The spoken text is the verbal
        // pre-transition instruction rather than the shorter one.
        assertEquals(listOf("right", "42", "I 80 / I 94 / Chicago", "Take exit 42 toward Chicago."),
            listOf(exit.direction, exit.exitNumber, exit.signText, exit.spoken))
        assertEquals(listOf(2), r.stopIndices)
        // Times add up at maneuver ends: 10 s at point 1, 20 s more at point 2; point 3 starts the
        // second leg at the same 30 s, and its 30 s maneuver ends at point 4 with 60.
        assertEquals(listOf(0.0, 10.0, 30.0, 30.0, 60.0), r.timeAtSec.toList())
        assertEquals(2500.0, r.lengthMeters, 1e-9)                 // kilometres as the trip says
        assertEquals(60.0, r.durationSec, 0.0)
        // Each summary flag adds its own warning, in this order.
        assertEquals(listOf("Route uses toll roads", "⚠ Part of this route has time-of-day truck restrictions - check signs"), r.warnings)
        assertFalse(r.hasTraffic)
        // A trip with no legs is a refusal rather than an empty route.
        assertEquals("No truck-legal route found to that spot.", refusal { ValhallaRouter.parse(json("{'trip': {'legs': []}}")) })
        // Each type code maps to an action and a side, with an empty side for actions that have
        // none.
        assertEquals(listOf("keep" to "right", "keep" to "left", "uTurn" to "", "roundaboutEnter" to "", "arrive" to "", "continue" to ""),
            listOf(9, 16, 13, 26, 5, 8).map { ValhallaRouter.actionFor(it) })
    }

    @Test
    fun hereReadsFlexiblePolylinesSectionsSpansAndNotices() {
        // HERE's published example, in 2D and with a third dimension that is skipped.
        val example = listOf(LatLng(50.10228, 8.69821), LatLng(50.10201, 8.69567), LatLng(50.10063, 8.6915), LatLng(50.09878, 8.68752))
        assertEquals(example, FlexiblePolyline.decode("BFoz5xJ67i1B1B7PzIhaxL7Y"))
        assertEquals(example, FlexiblePolyline.decode("BlBoz5xJ67i1BU1B7PUzIhaUxL7YU"))
        val r = HereRouter.parse(json("""{'routes': [{'sections': [
            {'polyline': 'BFoz5xJ67i1B1B7PzIhaxL7Y', 'summary': {'duration': 100, 'length': 1000, 'baseDuration': 80},
             'actions': [{'action': 'depart', 'offset': 0, 'instruction': 'Head west.'},
                         {'action': 'turn', 'direction': 'right', 'offset': 1, 'instruction': 'Turn right. Go for 0.2 mi.'},
                         {'action': 'arrive', 'offset': 3, 'instruction': 'Arrive at your stopover.'}],
             'turnByTurnActions': [{'offset': 1, 'exitSign': {'number': [{'value': '12A'}]},
                 'signpost': {'labels': [{'routeNumber': {'value': 'I-80'}}, {'name': {'value': 'Chicago'}}, {'routeNumber': {'value': 'I-80'}}]}}],
             'spans': [{'offset': 0, 'maxSpeed': 20, 'duration': 60}, {'offset': 2, 'maxSpeed': 'none', 'duration': 40}],
             'notices': [{'code': 'violatedAvoidFerry'}]},
            {'polyline': 'BFoz5xJ67i1B1B7P', 'summary': {'duration': 50, 'length': 500},
             'actions': [{'action': 'depart', 'offset': 0}, {'action': 'arrive', 'offset': 1, 'instruction': 'Arrive.'}],
             'notices': [{'code': 'violatedAvoidFerry'}, {'code': 'other', 'title': 'Custom notice'}]}]}]}"""))
        // Sections are appended like Valhalla legs: four points, then two.
        assertEquals(6, r.points.size)
        // The first section's arrive becomes a stop at offset 3. The second section's depart at
        // index 4 is dropped, and its arrive at offset 1 lands on 4 + 1 = 5.
        assertEquals(listOf("depart" to 0, "turn" to 1, "stop" to 3, "arrive" to 5), r.maneuvers.map { it.action to it.pointIndex })
        // The turn-by-turn entry is matched to the turn by offset 1. The repeated I-80 label
        // appears once, and the spoken text leaves out the "Go for 0.2 mi." part.
        assertEquals(listOf("12A", "I-80 / Chicago", "Turn right."), r.maneuvers[1].let { listOf(it.exitNumber, it.signText, it.spoken) })
        assertEquals(listOf(3), r.stopIndices)
        // Lengths and durations add across sections, 1000 + 500 and 100 + 50. The second section
        // has no base duration and counts its 50 s, giving 80 + 50 = 130, so the traffic delay is
        // 150 - 130 = 20.
        assertEquals(listOf(1500.0, 150.0, 130.0, 20.0), listOf(r.lengthMeters, r.durationSec, r.baseDurationSec, r.trafficDelaySec))
        // Each span runs to the next one's start; a section without spans is one unlimited span.
        assertEquals(listOf(20f, 20f, 0f, 0f, 0f, 0f), r.speedLimitMps.toList())
        // Span durations accumulate from their offsets: 60 s reaches point 2, and 40 s more gives
        // 100 at point 4, where the second section starts; that section's 50 s ends at 150.
        assertEquals(listOf(0.0, 60.0, 100.0, 150.0), listOf(0, 2, 4, 5).map { r.timeAtSec[it] })
        // The repeated ferry code yields one warning, and a code it doesn't know falls back to its
        // title.
        assertEquals(listOf("Route uses a ferry", "Custom notice"), r.warnings)
        assertTrue(r.hasTraffic)
        // With no routes, the notice's title becomes the refusal message.
        assertEquals("Couldn't match destination.",
            refusal { HereRouter.parse(json("{'routes': [], 'notices': [{'title': 'Couldn\\u0027t match destination.'}]}")) })
    }

    @Test
    fun hereRefusalIsNotRetriedOnValhalla() {
        // (ServersTest covers the fallback when HERE is unreachable.)
        Stubs.pointAppAtStubs()
        // A HERE key makes Router try HERE first, and the request count taken before the call
        // isolates this test's requests in the shared log.
        Stubs.set("HERE_API_KEY", "test-key")
        val before = Stubs.server.requests().size
        assertEquals("Route calculation failed: Couldn't match destination.",
            refusal { Router.route(LatLng(32.78, -96.80), LatLng(40.0, -80.0), TruckProfile()) })
        // Only the HERE request was made, so the refusal was not passed on to Valhalla, and the
        // message adds a prefix to HERE's notice.
        assertEquals(listOf("GET /v8/routes"), Stubs.server.requests().drop(before))
        // Clears the key so that later tests route through Valhalla again.
        Stubs.set("HERE_API_KEY", null)
    }

    @Test
    fun hosLookupsFindRouteIndexAndParkingBeforeTheStop() {
        // Five points with cumulative times from 0 to 4000 s in steps of 1000.
        val r = TruckRoute(List(5) { LatLng(32.0 + it * 0.1, -96.8) }, emptyList(), 0.0, 4000.0, 4000.0, emptyList(),
            FloatArray(5), doubleArrayOf(0.0, 1000.0, 2000.0, 3000.0, 4000.0))
        // The result is the first point whose time is at least the given one, clamped to the
        // route: -5 gives 0, 1500 and 2000 give 2, 2000.5 gives 3, and 9000 stops at the last
        // index, 4.
        assertEquals(listOf(0, 2, 2, 3, 4), listOf(-5.0, 1500.0, 2000.0, 2000.5, 9000.0).map { HosPlanner.indexAtTime(r, it) })
        // Parking within the window before a break due at 3000 s, farthest along first.
        val event = HosEvent(HosEvent.Type.BREAK, 3000.0, 3, 0L)
        // Every POI sits at the same spot, so only routeIndex and alongM (index × 1000) tell them
        // apart.
        fun poi(id: String, cat: Category, index: Int?) = Poi(id, id, "", r.points[0], cat, alongM = index?.times(1000.0), routeIndex = index)
        val pois = listOf(poi("early", Category.PARKING, 1), poi("late", Category.TRUCK_STOP, 3), poi("after", Category.PARKING, 4),
            poi("fuel", Category.DIESEL, 2), poi("unplaced", Category.PARKING, null), poi("too early", Category.PARKING, 0))
        // With the break due at 3000 s and a 2,500 s window, only 500 to 3000 s counts. late (3000
        // s) and early (1000 s) pass. after lies past the break, too early sits at 0 s, unplaced
        // has no index, and the diesel stop's category keeps it out even at 2000 s.
        assertEquals(listOf("late", "early"), HosPlanner.suggestions(r, event, pois, windowSec = 2500.0).map { it.id })
    }
}
