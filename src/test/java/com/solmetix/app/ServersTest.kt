/*
 * Runs the app's network callers against the stub server: the community store in its worker and
 * Supabase forms, the router through Valhalla and through HERE with a fallback, place lookups and
 * name search, and a count of the built-in data. Each test starts and ends with the settings reset
 * to the stub server. A test then switches a store or router on by setting its URL or key, and
 * checks the server's request log through requested.
 */
package com.solmetix.app

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's server callers, pointed by their settings at the stand-ins of stubs/server, and the built-in data. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * A getter, so that each use fetches the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val downtown = LatLng(32.78, -96.80)
    private val trinity = LatLng(32.655, -96.833)
    private val nowhere = LatLng(10.0, -40.0)           // mid-Atlantic: no road
    private val truck = TruckProfile()

    /**
     * Running this before and after each test keeps one test's settings from reaching the next.
     */
    @Before @After
    fun pointAtStubs() = Stubs.pointAppAtStubs()

    /**
     * Points within 5 m of each other count as the same place.
     */
    private fun near(a: LatLng, b: LatLng) = Geo.meters(a, b) < 5.0
    private fun requested(what: String) = what in Stubs.server.requests()

    /** Writes each kind of community row at [at] and reads it back through the store the settings choose. */
    private fun roundTrip(at: LatLng) = runBlocking {
        val c = Community(ctx)
        assertTrue(c.shared)
        // A nanoTime id gives each round trip its own place, so rows from other tests don't match
        // it.
        val p = Poi("osm:n${System.nanoTime()}", "Test Stop", "", at, Category.TRUCK_STOP)
        c.driverName = "Ann"
        c.addStatus(p, "parking", "Parking full")
        c.addPrice(p, 3.899, null)
        c.addReview(p, 9, " Clean showers ")
        c.addHazard("ice", at)
        c.addPlace("Yard 7", Category.PARKING, at, "gate code at office")
        assertEquals(listOf("Parking full"), c.statuses(listOf(p.id, "osm:n0"))[p.id]!!.map { it.value })
        val price = c.prices(listOf(p.id))[p.id]!!
        assertEquals(3.899, price.diesel, 1e-9)
        assertNull(price.def)
        val review = c.reviews(p.id).single()
        // Nine stars come back as 5, and the comment comes back trimmed.
        assertEquals(listOf(5, "Clean showers", "Ann"), listOf(review.stars, review.comment, review.driver))
        // With one review, the rating is that review's 5.0 stars over a count of 1.
        assertEquals(Rating(5.0, 1), c.ratings(listOf(p.id))[p.id])
        val box = Box.around(at, 300.0)
        assertEquals(listOf("ice"), c.hazards(box).map { it.type })
        val added = c.addedPlaces(box).single()
        // Driver-added places get a user: id and are flagged as added by a driver.
        assertTrue(added.id.startsWith("user:") && added.addedByDriver)
        assertEquals(listOf("Yard 7", "gate code at office"), listOf(added.name, added.address))
        // 0.1° of latitude is about 11 km north, far outside a 300 m box.
        assertTrue(c.hazards(Box.around(LatLng(at.latitude + 0.1, at.longitude), 300.0)).isEmpty())
    }

    @Test
    fun communityThroughWorkerStore() {
        // Setting SERVER_URL selects the worker store.
        Stubs.set("SERVER_URL", Stubs.server.url())
        roundTrip(LatLng(32.70, -96.80))
        assertTrue(requested("POST /api/add/places") && requested("POST /api/by-places/reviews") && requested("GET /api/in-box/hazards"))
    }

    @Test
    fun communityThroughSupabaseStore() {
        // The URL and key together select the Supabase store.
        Stubs.set("SUPABASE_URL", Stubs.server.url())
        Stubs.set("SUPABASE_KEY", "anon-key")
        roundTrip(LatLng(32.60, -96.70))
        assertTrue(requested("POST /rest/v1/places") && requested("GET /rest/v1/reviews"))
    }

    @Test
    fun routerThroughValhalla() {
        val stop = LatLng(32.72, -96.82)
        val r = Router.route(downtown, trinity, truck, stops = listOf(stop))
        assertFalse(r.hasTraffic)
        // The stop's point index on the route must land within 5 m of the stop.
        assertTrue(near(r.points.first(), downtown) && near(r.points.last(), trinity) && near(r.points[r.stopIndices.single()], stop))
        val straight = Geo.meters(downtown, stop) + Geo.meters(stop, trinity)
        // The length must be within 1% of the straight-line distance through the stop.
        assertEquals(straight, r.lengthMeters, straight * 0.01)
        assertEquals(listOf("depart", "stop", "arrive"), r.maneuvers.map { it.action }.filter { it != "continue" }.distinct())
        assertTrue(r.durationSec > 0 && r.timeAtSec.last() > r.timeAtSec.first())
        // A point with no road nearby gives this refusal text.
        val e = assertThrows(RouteException::class.java) { Router.route(downtown, nowhere, truck) }
        assertEquals("That spot is too far from a road a truck can use. Drop the pin on the road.", e.message)
    }

    @Test
    fun routerThroughHere() {
        Stubs.set("HERE_API_KEY", "test-key")
        // hasTraffic tells a HERE route from a Valhalla one.
        val r = Router.route(downtown, trinity, truck, headingDeg = 180f)
        assertTrue(r.hasTraffic && requested("GET /v8/routes"))
        assertTrue(near(r.points.first(), downtown) && near(r.points.last(), trinity))
        assertTrue(r.lengthMeters > Geo.meters(downtown, trinity) * 0.99 && r.speedLimitMps.any { it > 0f })
        assertTrue(assertThrows(RouteException::class.java) { Router.route(downtown, nowhere, truck) }.message!!.isNotBlank())
        Stubs.set("HERE_URL", "http://127.0.0.1:1/v8/routes")   // HERE unreachable: Valhalla answers
        assertFalse(Router.route(downtown, trinity, truck).hasTraffic)
    }

    @Test
    fun placesThroughOverpassAndSearchThroughPhoton() {
        // Looks up places within 3 km of the Trinity point; exactly these two come back, with
        // these categories.
        val found = runBlocking { PlacesRepo(ctx).refreshArea(trinity, 3_000.0) }
        assertEquals(mapOf("Trinity Truck Plaza" to Category.TRUCK_STOP, "CAT Scale" to Category.CAT_SCALE),
            found.associate { it.name to it.category })
        assertTrue(requested("POST /api/interpreter"))

        val hits = Search.search("trinity truck", LatLng(32.66, -96.83))
        assertEquals("Trinity Truck Plaza", hits.first().name)
        // The Photon hit resolves to the built-in place's id and category.
        assertEquals("osm:n9100000101" to Category.TRUCK_STOP, hits.first().id to hits.first().category)
        assertTrue(requested("GET /api/"))
    }

    @Test
    fun builtInDataLoads() = runBlocking {
        val repo = PlacesRepo(ctx)
        // load and the repository's own count both see the same 24 built-in places.
        assertEquals(24, repo.load().size)
        assertEquals(24 to "2025-06-01", repo.builtInCount to repo.dataDate)
        RoadLimits.load(ctx)
        assertEquals(9, RoadLimits.count)
    }
}
