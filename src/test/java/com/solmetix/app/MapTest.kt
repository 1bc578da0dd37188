// In the MapLibre stand-in's package, so the test can play a user's tap and long press on the map.
package org.maplibre.android.maps

import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.ChipGroup
import com.solmetix.app.AppSettings
import com.solmetix.app.FuelPrice
import com.solmetix.app.MainActivity
import com.solmetix.app.MainActivity.Page
import com.solmetix.app.R
import com.solmetix.app.StatusReport
import com.solmetix.app.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.solmetix.app.LatLng as AppLatLng

/** The map, as MainActivity drives the MapLibre stand-in. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Set by the first line of each test; every helper below reads it, so none may run before
     * Stubs.startMainActivity has returned.
     */
    private lateinit var a: MainActivity
    /**
     * A getter, so it reads the map of whichever activity a holds now, including the second one
     * mapButtons starts.
     */
    private val map get() = a.map!!
    /**
     * Where the built-in data places Trinity Truck Plaza: tapping it opens that place, and moving
     * the camera here loads its neighbours.
     */
    private val trinity = LatLng(32.655, -96.833)
    private val corinth = LatLng(32.7425, -96.8099)     // the 15-ton Corinth Street Viaduct sign
    /**
     * The icons of the four main place kinds; at zoom 10 every truck-place icon must be one of
     * these, while other kinds such as cat-DIESEL appear only from zoom 11.5.
     */
    private val mainIcons = setOf("cat-TRUCK_STOP", "cat-WEIGH_STATION", "cat-REST_AREA", "cat-PARKING")

    /**
     * Runs after each test so the key set by mapButtons' second start does not leave the traffic
     * button showing in a later test.
     */
    @After
    fun noHereKey() = Stubs.set("HERE_API_KEY", null)

    /** The texts in [v]'s tree, each ended by a newline. */
    private fun textLines(v: View): String = Stubs.texts(v).joinToString("") { it + "\n" }
    private fun sheet() = textLines(a.findViewById(R.id.sheetContent))
    /**
     * Clicks the arrow control in the sheet; from a place page it returns to home or to the
     * results list, depending on how the page was opened.
     */
    private fun back() = a.findViewById<ViewGroup>(R.id.sheetContent).findViewWithTextOf("←").performClick()
    private fun ViewGroup.findViewWithTextOf(t: String): View = ArrayList<View>().also { findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT) }.first()
    private fun features(src: String): List<Feature> = map.style!!.getSourceAs<GeoJsonSource>(src)!!.querySourceFeatures(null)
    private fun icons(src: String) = features(src).map { it.getStringProperty("icon") }
    private fun lookAt(at: LatLng, zoom: Double) = map.moveCamera(CameraUpdateFactory.newLatLngZoom(at, zoom))
    /**
     * Calls the first registered click listener directly, as a user's tap would; the result is
     * whether the app handled the tap.
     */
    private fun tap(at: LatLng) = map.mapClickListeners.first().onMapClick(at)
    private fun at(f: Feature) = (f.geometry() as Point).let { LatLng(it.latitude(), it.longitude()) }

    @Test
    fun mapDrawsBuiltInDataAndOpensTappedPlace() {
        a = Stubs.startMainActivity(pressLaterOnTruckSetup = true)
        val style = map.style!!
        // Layers are listed bottom to top, so the satellite imagery lies under everything and the
        // trip layer is drawn last.
        assertEquals(listOf("satellite-layer", "limit-lines-layer", "route-casing", "route-line", "hazards-layer",
            "limit-signs-layer", "truck-places-layer", "pois-layer", "trip-layer"), style.layers.map { it.id })
        // Labels: a known price, else a status, else the name's first 24 letters.
        a.prices = mapOf("osm:n9100000101" to FuelPrice("osm:n9100000101", 3.459, null, 0L))
        a.statuses = mapOf("osm:n9100001101" to listOf(StatusReport("osm:n9100001101", "parking", "Parking full", 0L)))
        lookAt(trinity, 11.0)
        Stubs.waitFor { features("truck-places").isNotEmpty() && features("limit-signs").isNotEmpty() }
        // Inland Port Travel Center has 25 letters, so the 24-letter cut drops its final r.
        assertTrue(features("truck-places").map { it.getStringProperty("label") }.containsAll(listOf("$3.46", "FULL", "Inland Port Travel Cente")))
        // Each sign's image is in the style; the 15-ton plate is drawn as blocking the default 80,000 lb truck.
        assertTrue(icons("limit-signs").all { style.getImage(it) != null } && "wl:15 TONS:0:1" in icons("limit-signs"))
        assertTrue(tap(trinity))
        assertEquals(Page.PLACE, a.page)
        assertTrue(sheet().startsWith("←\nTrinity Truck Plaza\nTruck Stops\n"))
        back()
        assertEquals(Page.HOME, a.page)
    }

    @Test
    fun cameraIdleLoadsByZoomAndArea() {
        a = Stubs.startMainActivity(pressLaterOnTruckSetup = true)
        // runBlocking waits for the report to be stored before the camera moves, so the first
        // hazard load already includes it.
        runBlocking { a.community.addHazard("crash", AppLatLng(32.70, -96.90)) }
        val dallas = LatLng(32.74, -96.82)
        lookAt(dallas, 7.5)                         // hazards from zoom 7, nothing else
        Stubs.waitFor { features("hazards").size == 1 }
        assertTrue(features("truck-places").isEmpty() && features("limit-lines").isEmpty())
        lookAt(dallas, 10.0)                        // truck places of the main kinds, no limits yet
        Stubs.waitFor { features("truck-places").isNotEmpty() }
        assertTrue(mainIcons.containsAll(icons("truck-places")) && features("limit-lines").isEmpty())
        lookAt(dallas, 11.5)                        // every kind of place, and the posted limits
        Stubs.waitFor { "cat-DIESEL" in icons("truck-places") && features("limit-lines").isNotEmpty() }

        // Added after the Dallas area has loaded, so the hazard count tells a reload apart from
        // the area already held.
        runBlocking { a.community.addHazard("police", AppLatLng(32.75, -96.85)) }
        lookAt(LatLng(32.75, -96.83), 11.5)         // inside the loaded area and fresh: not fetched again
        // Nothing should change here, so instead of polling the test runs pending main-thread work
        // and checks that the count stays at 1.
        Stubs.idleMainLooper()
        assertEquals(1, features("hazards").size)
        lookAt(LatLng(40.0, -96.8), 7.5)            // outside it: fetched for the new area
        Stubs.waitFor { features("hazards").isEmpty() }
        lookAt(dallas, 7.5)
        // Dallas now lies outside the loaded area, so it is fetched again and both hazards,
        // including the one added later, appear.
        Stubs.waitFor { features("hazards").size == 2 }
    }

    @Test
    fun tapsOpenLimitHazardResultAndDroppedPin() {
        a = Stubs.startMainActivity(pressLaterOnTruckSetup = true)
        runBlocking { a.community.addHazard("crash", AppLatLng(32.70, -96.90)) }
        lookAt(corinth, 11.0)
        Stubs.waitFor { features("limit-signs").isNotEmpty() && features("hazards").isNotEmpty() }
        assertTrue(tap(corinth))
        // 15 tons is shown as 30,000 lbs, at 2,000 lbs a ton, and the 80,000 lb truck is over it.
        assertTrue(textLines(Stubs.latestDialog().window!!.decorView).startsWith("Weight limit\nCorinth Street Viaduct has a weight limit of " +
            "15 TONS (30,000 lbs). Your truck (80,000 lbs) is over it.\n\nFrom OpenStreetMap. Always go by the posted signs.\n"))
        Stubs.latestDialog().dismiss()

        assertTrue(tap(LatLng(32.70, -96.90)))
        val still = Stubs.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(textLines(Stubs.latestDialog().window!!.decorView).startsWith("💥 Crash\nReported by a driver") && still.text == "Still there")
        still.performClick()                        // reported again and drawn at once
        Stubs.waitFor { features("hazards").size == 2 }

        // The long press shows the point rounded to five decimals, and its pin becomes the only
        // feature in the pois source.
        map.mapLongClickListeners.first().onMapLongClick(LatLng(32.7, -96.7))
        assertTrue(sheet().startsWith("←\nDropped pin\n32.70000, -96.70000\n"))
        assertEquals(listOf("pin-place"), icons("pois"))
        assertTrue(tap(LatLng(32.7, -96.7)))        // the pin itself: a place page that goes back home
        back()
        assertEquals(Page.HOME, a.page)

        // A search result (the weigh-station chip) opens its page, which goes back to the results.
        a.findViewById<ChipGroup>(R.id.chips).getChildAt(2).performClick()
        // Results arrive later, so the test waits for both the results page and their markers.
        Stubs.waitFor { a.page == Page.RESULTS && features("pois").isNotEmpty() }
        val first = features("pois").first()
        assertTrue(tap(at(first)))
        // Each result marker carries idx, its position in a.results, which is how the tap picks
        // the place to open.
        assertEquals(a.results[first.getNumberProperty("idx").toInt()], a.currentPlace)
        back()
        assertEquals(Page.RESULTS, a.page)
    }

    @Test
    fun mapButtons() {
        a = Stubs.startMainActivity(pressLaterOnTruckSetup = true)
        val sat = a.findViewById<TextView>(R.id.btnSatellite)
        // The button names the style it switches to, so it reads SAT while the plain map shows and
        // MAP once satellite is on.
        assertEquals("SAT", sat.text)
        sat.performClick()
        assertEquals("MAP" to "visible", sat.text to map.style!!.getLayer("satellite-layer")!!.visibility.value)
        val dir = a.findViewById<TextView>(R.id.btnDirection)
        // One click turns truck-up off; the label shows N and the setting is saved.
        dir.performClick()
        assertEquals("N", dir.text)
        assertFalse(AppSettings.truckUp(a))
        a.findViewById<View>(R.id.btnRecenter).performClick()
        assertEquals("Waiting for GPS…", Stubs.latestToast())
        val mute = a.findViewById<TextView>(R.id.btnMute)
        mute.performClick()
        assertEquals("🔇" to "Voice muted", mute.text to Stubs.latestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnTraffic).visibility)

        a = Stubs.startMainActivity(hereKey = "test-key", pressLaterOnTruckSetup = true)   // a new start remembers satellite; HERE adds traffic
        assertEquals("MAP" to "visible", a.findViewById<TextView>(R.id.btnSatellite).text to map.style!!.getLayer("satellite-layer")!!.visibility.value)
        val traffic = a.findViewById<View>(R.id.btnTraffic)
        assertEquals(View.VISIBLE, traffic.visibility)
        val layer = map.style!!.getLayer("traffic-layer")!!
        assertEquals("none", layer.visibility.value)
        traffic.performClick()
        assertEquals("visible", layer.visibility.value)
        // The tile template is private to the source, so it is read by reflection; the single URL
        // must end with the key passed at start.
        val tileSet = map.style!!.getSource("traffic")!!.let { s -> s.javaClass.getDeclaredField("tileSet").apply { isAccessible = true }.get(s) }
        val tiles = tileSet.javaClass.getDeclaredField("tiles").apply { isAccessible = true }.get(tileSet) as Array<*>
        assertTrue(tiles.single().toString().endsWith("/png?apiKey=test-key"))
    }

    @Test
    fun fixesCentreOnceThenFollowWhileMoving() {
        a = Stubs.startMainActivity(grantPermissions = Stubs.FINE_LOCATION, pressLaterOnTruckSetup = true)
        val lm = shadowOf(a.getSystemService(LocationManager::class.java))
        var t = System.currentTimeMillis()
        fun fix(lat: Double, lon: Double, speed: Float) = lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.speed = speed; bearing = 90f; time = t
            elapsedRealtimeNanos = t * 1_000_000; t += 3_000 })    // 2 s apart at least, as the app asks
        fun camera() = map.cameraPosition.let { listOf(it.target.latitude, it.target.longitude, it.zoom, it.bearing, it.tilt) }

        // The first fix centres the camera at zoom 12 even with no speed.
        fix(32.78, -96.80, 0f); Stubs.idleMainLooper()
        assertEquals(listOf(32.78, -96.80, 12.0), camera().take(3))
        lookAt(trinity, 9.0)
        fix(32.79, -96.80, 0f); Stubs.idleMainLooper()              // standing still: the camera stays where the driver put it
        assertEquals(listOf(trinity.latitude, trinity.longitude, 9.0), camera().take(3))
        fix(32.80, -96.81, 10f); Stubs.idleMainLooper()
        // At 10 m/s the camera follows: it centres on the fix at zoom 14.5, turns to the fix's 90°
        // bearing and tilts 40°.
        assertEquals(listOf(32.80, -96.81, 14.5, 90.0, 40.0), camera())
        a.findViewById<View>(R.id.btnDirection).performClick()   // north up recentres flat on the last fix
        fix(32.81, -96.82, 0f); Stubs.idleMainLooper()
        a.findViewById<View>(R.id.btnRecenter).performClick()
        // The recentre lands at zoom 13 with bearing and tilt both 0.
        assertEquals(listOf(32.81, -96.82, 13.0, 0.0, 0.0), camera())
    }
}
