package com.solmetix.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Drives MainActivity as a driver would: its sheet, search bar, dialogs, map camera and GPS. */
object SheetTaps {
    fun start(gps: Boolean = false, settings: () -> Unit = {}): MainActivity {
        Stubs.pointAppAtStubs()
        settings()
        Stubs.resetRepos()
        if (gps) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Stubs.waitFor { a.places.builtInCount > 0 }
        return a
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun <T : View> all(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    fun texts(a: MainActivity) = all(a.ui.parent, TextView::class.java).map { it.text.toString() }

    /** Taps the sheet view showing [text], or the row or card around it. */
    fun tap(a: MainActivity, text: String) {
        var v: View = all(a.ui.parent, TextView::class.java).first { it.text.toString() == text }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    fun fill(vararg values: String) {
        val d = dialog()
        all(d.window!!.decorView, EditText::class.java).zip(values).forEach { (e, v) -> e.setText(v) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun moveMap(a: MainActivity, lat: Double, lon: Double) =
        a.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(org.maplibre.android.geometry.LatLng(lat, lon), 12.0))

    fun gpsFix(a: MainActivity, lat: Double, lon: Double) {
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Searches [name] with the search key and opens its hit's place page. */
    fun openPlace(a: MainActivity, name: String) {
        a.findViewById<EditText>(R.id.searchBar).apply { setText(name); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH && name in texts(a) }
        tap(a, name)
        Stubs.waitFor { a.page == MainActivity.Page.PLACE }
    }

    fun chip(a: MainActivity, label: String) =
        all(a.findViewById(R.id.chips), Chip::class.java).first { it.text.endsWith(label) }.performClick()

    fun photonCalls() = Stubs.server.requests().count { it == "GET /api/" }
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private fun type(a: MainActivity, text: String) = a.findViewById<EditText>(R.id.searchBar).setText(text)

    @Test
    fun typingSearchesAfterTheDebounceAndAHitOpensItsPage() {
        val a = SheetTaps.start()
        SheetTaps.moveMap(a, 32.78, -96.80)
        SavedPlaces.save(a, Poi("x", "Trinity yard", "Gate 4", LatLng(32.70, -96.85), Category.PLACE), "Trinity yard")
        val before = SheetTaps.photonCalls()
        type(a, "Tr"); type(a, "Tri"); type(a, "Trin")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        type(a, "Trinity")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(449))
        assertEquals(MainActivity.Page.HOME, a.page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH }
        assertEquals(before + 1, SheetTaps.photonCalls())   // the older keystrokes never searched
        val t = SheetTaps.texts(a)
        // the saved match, the built-in stop (Photon's twin of it dropped), then Photon's plain places
        assertEquals(listOf("Trinity yard", "Trinity Truck Plaza", "Trinity Distribution Center", "Trinity Truck Plaza Parking"),
            t.filter { it.startsWith("Trinity") })
        SheetTaps.tap(a, "Trinity Truck Plaza")
        Stubs.waitFor { a.page == MainActivity.Page.PLACE }
        assertEquals("osm:n9100000101", a.currentPlace!!.id)
        assertTrue("Open 24/7" in SheetTaps.texts(a).joinToString())
        a.onBackPressed()
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH }
        a.findViewById<View>(R.id.btnClearSearch).performClick()
        assertEquals("", a.findViewById<EditText>(R.id.searchBar).text.toString())
        assertEquals(MainActivity.Page.HOME, a.page)
    }

    @Test
    fun searchKeyRunsAtOnceResolvesPhotonHitsAndShowsCoordinatesOrNothingFound() {
        val a = SheetTaps.start()
        val bar = a.findViewById<EditText>(R.id.searchBar)
        type(a, "Ce")
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH }
        assertTrue("Cedar Crest Fuel" in SheetTaps.texts(a))
        SheetTaps.openPlace(a, "Red Oak Travel Center Fuel")   // only Photon has this node
        assertEquals("osm:w9200000201", a.currentPlace!!.id)    // resolved to the built-in stop
        type(a, "32.78, -96.80"); bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.waitFor { "Coordinates" in SheetTaps.texts(a) }
        type(a, "zzqx"); bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.waitFor { "Nothing found. Try adding the city or state." in SheetTaps.texts(a) }
    }

    @Test
    fun nameSearchMatchesWordPrefixesAndRanksNameHitsFirst() {
        assertEquals(listOf("loves", "travel", "stop", "42"), PlacesRepo.searchWords("Love\u2019s Travel-Stop #42"))
        val repo = PlacesRepo(RuntimeEnvironment.getApplication())
        fun names(q: String) = runBlocking { repo.searchByName(q, LatLng(32.78, -96.80)) }.map { it.name }
        // first name word first; then other name words (truck stops over plain); address-only last
        assertEquals(listOf("Oak Cliff Diesel", "Red Oak Travel Center"), names("oak").take(2))
        assertEquals("Trinity Truck Plaza", names("dallas trin").single())
        assertTrue(names("!!").isEmpty())
    }

    @Test
    fun photonAnswersBecomePlacesAndCoordinatesBecomeAPin() {
        fun feature(props: String, lon: Double = -96.8) =
            """{"geometry":{"coordinates":[$lon,32.7]},"properties":{$props}}"""
        val json = JSONObject("""{"features":[
            ${feature(""""name":"Pilot Travel Center","osm_value":"fuel","osm_type":"N","osm_id":7,"city":"Dallas"""")},
            ${feature(""""name":"Shell","osm_value":"fuel","osm_type":"N","osm_id":8""")},
            ${feature(""""housenumber":"12","street":"Elm St","osm_key":"place","osm_value":"house","city":"Dallas"""")},
            ${feature(""""name":"Shell","osm_value":"fuel","osm_type":"N","osm_id":9""", -96.7)},
            ${feature(""""osm_value":"city"""")}]}""")
        val got = Search.parse(json).map { listOf(it.id, it.name, it.address, it.category, it.location.longitude) }
        assertEquals(listOf(
            listOf("osm:n7", "Pilot Travel Center", "Dallas", Category.TRUCK_STOP, -96.8),
            listOf("osm:n8", "Shell", "", Category.DIESEL, -96.8),
            listOf("search:place:0", "12 Elm St", "Dallas", Category.PLACE, -96.8)), got)
        val pin = Search.search(" 32.78 -96.80 ", null).single()
        assertEquals(listOf("pin:32.78,-96.8", "Coordinates", "32.78000, -96.80000", Category.PLACE),
            listOf(pin.id, pin.name, pin.address, pin.category))
        Stubs.pointAppAtStubs()
        assertTrue(Search.search("-96.80, 32.78", null).none { it.name == "Coordinates" })  // latitude out of range
    }
}
