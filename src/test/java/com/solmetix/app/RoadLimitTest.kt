/*
 * Reads road restrictions from compact JSON items, decides which trucks each one stops, puts them
 * into words, places their signs along the road line and searches the built-in set by box and by
 * route. It also pins the Box and Geo helpers with worked numbers. The two profiles are set
 * against each other throughout: the default truck is heavy with no hazmat, the other is light and
 * carries hazmat, so weight rules and hazmat rules block different trucks.
 */
package com.solmetix.app

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the map's posted limits rest on: RoadLimit, RoadLimits, Box, Geo. */
@RunWith(RobolectricTestRunner::class)
class RoadLimitTest {
    private val truck = TruckProfile()                                   // 80,000 lb, no hazmat
    private val hazmatTruck = TruckProfile(weightLbs = 30_000, hazmat = setOf("explosive"))
    /**
     * Wraps one item in an items array and takes the single parsed limit, so a test fails if the
     * item parses to no limit or to several.
     */
    private fun limit(json: String) = RoadLimits.parse(JSONObject("{\"items\":[$json]}")).single()
    /**
     * A route with only its points filled in and everything else empty or zero, which is enough
     * for the route lookups below.
     */
    private fun straight(vararg p: LatLng) =
        TruckRoute(p.toList(), emptyList(), 0.0, 0.0, 0.0, emptyList(), FloatArray(0), DoubleArray(0))

    @Test
    fun parseBlocksAndDescribe() {
        val weight = limit("""{"a":32.7,"o":-96.8,"n":"Corinth Street Viaduct","w":30000,"g":"_p~iF~ps|U_ulLnnqC"}""")
        // 30,000 lbs at 2,000 lbs per ton gives 15 TONS with no decimal, while 12,200 lbs gives
        // 6.1 TONS with one.
        assertEquals("15 TONS", weight.label)
        assertEquals(2, weight.line.size)
        assertTrue(weight.showSign)
        assertTrue(weight.blocks(truck))
        assertFalse(weight.blocks(hazmatTruck))                          // exactly at the limit is not over it
        assertEquals("Corinth Street Viaduct has a weight limit of 15 TONS (30,000 lbs). Your truck (80,000 lbs) is over it.",
            weight.describe(truck))
        assertEquals("6.1 TONS", RoadLimits.tons(12_200))

        // With these fields showSign is false, and describe joins the weight, season and hazmat
        // sentences in that order.
        val seasonal = limit("""{"a":32.5,"o":-96.7,"w":50000,"s":"Mar 1 - May 31","h":1,"k":0}""")
        assertFalse(seasonal.showSign)
        assertEquals("This road has a seasonal weight limit of 25 TONS (50,000 lbs), Mar 1 - May 31. Your truck is under it. " +
            "No hazardous materials allowed. You're set up as hazmat.", seasonal.describe(hazmatTruck))
        // A season text of just Seasonal is not repeated after the limit.
        assertTrue(limit("""{"w":50000,"s":"Seasonal"}""").describe(truck).startsWith("This road has a seasonal weight limit of 25 TONS (50,000 lbs). "))

        // With no weight field, weightLbs is null and blocking comes only from the hazmat and
        // truck codes.
        val local = limit("""{"n":"Lake June Road","h":2,"t":2}""")
        assertNull(local.weightLbs)
        assertTrue(local.blocks(hazmatTruck))                            // any hazmat code blocks a hazmat load
        assertFalse(local.blocks(truck))                                 // local-only trucks do not block
        assertEquals("Hazardous materials for local delivery only. Trucks for local delivery only.", local.describe(truck))
        val noTrucks = limit("""{"n":"Cedar Crest Boulevard","t":1}""")
        assertTrue(noTrucks.blocks(truck))
        assertEquals("Cedar Crest Boulevard is closed to trucks.", noTrucks.describe(truck))
        // A limit with nothing but a name describes as an empty string.
        assertEquals("", limit("""{"n":"x"}""").describe(truck))
    }

    @Test
    fun signsSpreadAlongTheLine() {
        // Nine points 1° apart, so indices 2 and 6 lie a quarter and three quarters along.
        val line = (0..8).map { LatLng(it.toDouble(), 0.0) }
        val sign = LatLng(-1.0, 0.0)
        // With both a weight and a hazmat rule, the two signs are moved apart onto the line
        // instead of sharing the sign point.
        val all = RoadLimit(sign, 20_000, "10 TONS", null, 1, "", line, true, 1)
        assertEquals(line[2], all.hazmatSign)
        assertEquals(line[6], all.trucksSign)
        // With only the truck rule left, both getters fall back to the sign point.
        val trucksOnly = all.copy(weightLbs = null, hazmat = 0)
        assertEquals(sign, trucksOnly.trucksSign)
        assertEquals(sign, trucksOnly.hazmatSign)
        assertEquals(line[6], all.copy(weightLbs = null).trucksSign)     // a hazmat rule alone moves the trucks sign
        // A one-point line leaves nowhere to spread the signs, so they stay on the sign point.
        assertEquals(sign, all.copy(line = line.take(1)).trucksSign)
    }

    @Test
    fun builtInLimitsByBoxAndRoute() {
        // Loads the built-in limits into RoadLimits before the box and route lookups.
        runBlocking { RoadLimits.load(RuntimeEnvironment.getApplication()) }
        val downtown = LatLng(32.78, -96.80)
        val names = RoadLimits.inBox(Box.around(downtown, 5_000.0)).map { it.name }.toSet()
        assertTrue("Corinth Street Viaduct" in names && "Pleasant Run Bridge" !in names)
        val toTrinity = straight(downtown, LatLng(32.655, -96.833))
        // The same route gives different lists for the two trucks, so onRoute keeps only the
        // limits that stop the given truck, not every limit the line passes.
        assertEquals(setOf("Corinth Street Viaduct", "Cedar Crest Boulevard"), RoadLimits.onRoute(toTrinity, truck).map { it.name }.toSet())
        assertEquals(listOf("Cedar Crest Boulevard"), RoadLimits.onRoute(toTrinity, hazmatTruck).map { it.name })
        val toEastfield = straight(downtown, LatLng(32.805, -96.65))
        assertEquals(emptyList<RoadLimit>(), RoadLimits.onRoute(toEastfield, truck))  // its hazmat tunnel doesn't stop this truck
        assertEquals(listOf("Deep Ellum Tunnel Road"), RoadLimits.onRoute(toEastfield, hazmatTruck).map { it.name })
    }

    @Test
    fun boxAndGeo() {
        // 1,113.2 m spans 0.01° of latitude, and the box reaches that far on each side of the
        // centre.
        val b = Box.around(LatLng(60.0, 10.0), 1_113.2)
        assertEquals(0.01, b.north - 60.0, 1e-6)
        assertEquals(0.02, b.east - 10.0, 1e-6)                          // longitude degrees are half as long at 60°
        // Edges count as inside, and 10.03 lies past the east edge at 10.02.
        assertTrue(b.contains(LatLng(b.north, b.west)) && !b.contains(LatLng(60.0, 10.03)))
        // Box.of takes the points' bounds, latitude 0 to 1 and longitude 2 to 3, and pads each
        // side by 0.01°.
        val padded = Box.of(listOf(LatLng(1.0, 2.0), LatLng(0.0, 3.0)), 1_113.2)
        assertEquals(-0.01, padded.south, 1e-6); assertEquals(1.01, padded.north, 1e-6); assertEquals(3.01, padded.east, 1e-5)

        // 111,195 m per degree matches a sphere of radius 6,371 km.
        assertEquals(111_195.0, Geo.meters(LatLng(0.0, 0.0), LatLng(1.0, 0.0)), 1.0)
        val (d, t) = Geo.distToSegment(LatLng(0.0, 2.0), LatLng(0.0, 0.0), LatLng(0.0, 1.0))
        // The point lies one degree of longitude past b, so d is b's 111,195 m and t stops at 1.
        assertEquals(111_195.0, d, 1.0); assertEquals(1.0, t, 0.0)   // past the end: clamped to b
        assertEquals(90.0, Geo.bearingDeg(LatLng(0.0, 0.0), LatLng(0.0, 1.0)), 1e-9)
        assertEquals(270.0, Geo.bearingDeg(LatLng(0.0, 1.0), LatLng(0.0, 0.0)), 1e-9)
        // The difference wraps through north: 350° to 10° is 20°, not 340°.
        assertEquals(20.0, Geo.angleDiff(350.0, 10.0), 1e-9)
        val pts = (0..10).map { LatLng(0.0, it * 0.001) }                  // ~111 m apart
        // A point is kept once it is at least 300 m from the last kept one: 0, then 3 at about 333
        // m, then 6 and 9, and the final point is kept too.
        assertEquals(listOf(pts[0], pts[3], pts[6], pts[9], pts[10]), Geo.thin(pts, 300.0))
        // At precision 5 the coordinates are scaled by 1e5; RoutingTest reads this same string at
        // precision 6 and gets values a tenth as large.
        assertEquals(listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453)),
            Geo.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@", 5))
    }
}
