package com.solmetix.app

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Trip and driving helpers shared by TripPlanningTest and DrivingTest. */
object TripUi {
    fun app() = RuntimeEnvironment.getApplication()

    /** A GPS fix through the LocationManager shadow, two seconds after the previous one. */
    fun fix(p: LatLng, speed: Float = 20f) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        shadowOf(app().getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.latitude; longitude = p.longitude; this.speed = speed; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        Stubs.idleMainLooper()
    }

    fun place(a: MainActivity, name: String) = runBlocking { a.places.load() }.all.first { it.name == name }
    fun pin(name: String, lat: Double, lon: Double) = Poi("pin:$lat,$lon", name, "", LatLng(lat, lon), Category.PLACE)
    fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun sheet(a: MainActivity) = Stubs.sheetTexts(a).joinToString("\n")

    /** "Directions" on [p]'s place page. */
    fun planTo(a: MainActivity, p: Poi) { a.showPlace(p) {}; Stubs.tap(a, "Directions", waitWhileBusy = true) }
}

/** Trip planning from a place's Directions. */
@RunWith(RobolectricTestRunner::class)
class TripPlanningTest {
    @After
    fun endSession() { NavSession.mutableState.value = null; NavSession.route = null; NavSession.stops = emptyList() }

    @Test
    fun directionsShowsTripWithLimitsHosPlanAndParkingBeforeTheBreak() {
        // Break due after 7 min and drive time out after 9 min of a ~12 min trip.
        HosClock(driveLeftSec = 540.0, breakDueSec = 420.0).save(TripUi.app())
        val a = Stubs.startMainActivity(grantPermissions = Stubs.FINE_AND_COARSE_LOCATION)
        TripUi.fix(LatLng(32.88, -96.92))
        TripUi.planTo(a, TripUi.pin("Downtown", 32.78, -96.80))
        assertEquals(MainActivity.Page.TRIP, a.page)
        val sheet = TripUi.sheet(a)
        listOf("Trip to Downtown", "9.8 mi", "with HOS stops (2 days)", "80,000 lb", "OpenStreetMap truck routing",
            "road marked 12 TONS weight limit: Market Center Bridge", "Your location", "☕  30-min break by",
            "\uD83D\uDECF  10-hr reset by", "💲 Cheapest diesel", "Start").forEach { assertTrue(it, it in sheet) }
        Stubs.tap(a, "⚠ Route uses a road marked", waitWhileBusy = true)                 // the limit's row moves the camera to its sign
        assertEquals(listOf(32.8, -96.824, 15.0), a.map!!.cameraPosition.let { listOf(it.target!!.latitude, it.target!!.longitude, it.zoom) })
        // "find parking" for the break: parking along the route before it (Stemmons lies half way).
        Stubs.tap(a, "☕", waitWhileBusy = true)
        assertTrue(TripUi.sheet(a), TripUi.sheet(a).startsWith("←\nParking for your 30-min break"))
        assertTrue(TripUi.sheet(a), "Stemmons Truck Parking\nMile 5" in TripUi.sheet(a))
    }

    @Test
    fun hereTripShowsTrafficOrdersStopsAlongRouteAndClears() {
        val a = Stubs.startMainActivity(hereKey = "test-key", grantPermissions = Stubs.FINE_AND_COARSE_LOCATION)
        TripUi.fix(LatLng(32.88, -96.92))
        TripUi.planTo(a, TripUi.pin("Downtown", 32.78, -96.80))
        assertTrue("Traffic adds 1 min" in TripUi.sheet(a) && "HERE truck routing with live traffic" in TripUi.sheet(a))
        // Added out of order, kept in route order.
        for (name in listOf("Stemmons Fuel Mart", "Stemmons Truck Parking")) {
            a.showPlace(TripUi.place(a, name)) {}
            Stubs.tap(a, "Add stop", waitWhileBusy = true)
        }
        assertEquals(listOf("Stemmons Truck Parking", "Stemmons Fuel Mart"), a.tripStops.map { it.name })
        // Tapped twice before the new route is back: the second tap removes nothing more.
        val row = Stubs.views(Stubs.sheet(a)).first { (it as? TextView)?.text == "Stemmons Truck Parking" }.parent.parent as View
        row.performClick(); row.performClick(); Stubs.waitFor { !a.busy }
        assertEquals(listOf("Stemmons Fuel Mart"), a.tripStops.map { it.name })
        assertTrue("Stop 1 • tap to remove" in TripUi.sheet(a))
        Stubs.tap(a, "💲 Cheapest diesel", waitWhileBusy = true)
        assertTrue(TripUi.sheet(a), TripUi.sheet(a).startsWith("←\nCheapest diesel\nAlong your route • 1"))
        assertTrue(TripUi.sheet(a), "Stemmons Fuel Mart\nMile 7" in TripUi.sheet(a))
        a.onBackPressed()
        Stubs.tap(a, "Clear", waitWhileBusy = true)
        assertEquals(MainActivity.Page.HOME, a.page)
        assertTrue(a.tripStops.isEmpty())
    }

    @Test
    fun withoutFixWaitsForGpsAndRouterRefusalIsToasted() {
        val a = Stubs.startMainActivity(grantPermissions = Stubs.FINE_AND_COARSE_LOCATION)
        val far = TripUi.pin("Far away", 40.0, -80.0)
        TripUi.planTo(a, far)
        assertEquals("Waiting for GPS…", Stubs.latestToast())
        TripUi.fix(LatLng(32.78, -96.80))
        // The destination was set before the fix was missed, so the page offers "New trip here".
        a.showPlace(far) {}
        Stubs.tap(a, "New trip here", waitWhileBusy = true)
        assertEquals("That spot is too far from a road a truck can use. Drop the pin on the road.", Stubs.latestToast())
        assertEquals(MainActivity.Page.PLACE, a.page)
        assertEquals(View.GONE, a.statusText.visibility)
        // Still usable: the next trip plans.
        a.showPlace(TripUi.place(a, "Eastfield Truck Stop")) {}
        Stubs.tap(a, "New trip here", waitWhileBusy = true)
        assertEquals(MainActivity.Page.TRIP, a.page)
    }
}
