/*
 * Drives MainActivity's search flow end to end under Robolectric and checks the search pieces
 * beneath it. SheetTaps holds gestures shared with other test classes: filling a dialog, moving
 * the camera, faking a GPS fix, opening a place by search and tapping a filter chip. It also
 * counts Photon requests in the stub server's log. The tests cover the typing debounce, the search
 * key, coordinate and empty results, word matching and ranking in PlacesRepo, and how Photon
 * features become places.
 */
package com.solmetix.app

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives MainActivity as a driver would: its sheet, search bar, dialogs, map camera and GPS. */
object SheetTaps {
    /** Fills the latest dialog's fields in order and presses its positive button. */
    fun fill(vararg values: String) {
        val d = Stubs.latestDialog()
        // zip stops at the shorter side, so any fields past the given values keep their text.
        Stubs.dialogFields(d).zip(values).forEach { (e, v) -> e.setText(v) }
        Stubs.pressButton(d, AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Uses MapLibre's own LatLng rather than the app's, and fails if the map isn't ready yet.
     */
    fun moveMap(a: MainActivity, lat: Double, lon: Double) =
        a.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(org.maplibre.android.geometry.LatLng(lat, lon), 12.0))

    fun gpsFix(a: MainActivity, lat: Double, lon: Double) {
        // The fix goes through Robolectric's LocationManager shadow and is stamped with the
        // current time.
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
        // Idling the main looper delivers the fix to the app before the helper returns.
        Stubs.idleMainLooper()
    }

    /** Searches [name] with the search key and opens its hit's place page. */
    fun openPlace(a: MainActivity, name: String) {
        a.findViewById<EditText>(R.id.searchBar).apply { setText(name); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // Waits until the results page lists the name, so that the tap below finds a row.
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH && name in Stubs.sheetTexts(a) }
        Stubs.tap(a, name, wholeText = true)
        Stubs.waitFor { a.page == MainActivity.Page.PLACE }
    }

    /**
     * Matches the chip whose text ends with the label, so leading text on the chip doesn't matter;
     * first throws if no chip matches.
     */
    fun chip(a: MainActivity, label: String) =
        Stubs.views(a.findViewById(R.id.chips)).filterIsInstance<Chip>().first { it.text.endsWith(label) }.performClick()

    /**
     * Counts Photon searches in the stub server's request log; callers compare the count before
     * and after.
     */
    fun photonCalls() = Stubs.server.requests().count { it == "GET /api/" }
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Sets the text without the search key, so only the typing watcher reacts.
     */
    private fun type(a: MainActivity, text: String) = a.findViewById<EditText>(R.id.searchBar).setText(text)

    @Test
    fun typingSearchesAfterTheDebounceAndAHitOpensItsPage() {
        val a = Stubs.startMainActivity()
        SheetTaps.moveMap(a, 32.78, -96.80)
        SavedPlaces.save(a, Poi("x", "Trinity yard", "Gate 4", LatLng(32.70, -96.85), Category.PLACE), "Trinity yard")
        val before = SheetTaps.photonCalls()
        // Each keystroke restarts the wait.
        type(a, "Tr"); type(a, "Tri"); type(a, "Trin")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        type(a, "Trinity")
        // At 449 ms after the last keystroke nothing has run yet; one more millisecond reaches 450
        // ms and the search starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(449))
        assertEquals(MainActivity.Page.HOME, a.page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH }
        assertEquals(before + 1, SheetTaps.photonCalls())   // the older keystrokes never searched
        val t = Stubs.sheetTexts(a)
        // the saved match, the built-in stop (Photon's twin of it dropped), then Photon's plain places
        assertEquals(listOf("Trinity yard", "Trinity Truck Plaza", "Trinity Distribution Center", "Trinity Truck Plaza Parking"),
            t.filter { it.startsWith("Trinity") })
        Stubs.tap(a, "Trinity Truck Plaza", wholeText = true)
        Stubs.waitFor { a.page == MainActivity.Page.PLACE }
        // The hit opens the built-in place under its osm id.
        assertEquals("osm:n9100000101", a.currentPlace!!.id)
        assertTrue("Open 24/7" in Stubs.sheetTexts(a).joinToString())
        a.onBackPressed()
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH }
        // Clearing the bar empties it and goes back to the home page.
        a.findViewById<View>(R.id.btnClearSearch).performClick()
        assertEquals("", a.findViewById<EditText>(R.id.searchBar).text.toString())
        assertEquals(MainActivity.Page.HOME, a.page)
    }

    @Test
    fun searchKeyRunsAtOnceResolvesPhotonHitsAndShowsCoordinatesOrNothingFound() {
        val a = Stubs.startMainActivity()
        val bar = a.findViewById<EditText>(R.id.searchBar)
        type(a, "Ce")
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH }
        assertTrue("Cedar Crest Fuel" in Stubs.sheetTexts(a))
        SheetTaps.openPlace(a, "Red Oak Travel Center Fuel")   // only Photon has this node
        assertEquals("osm:w9200000201", a.currentPlace!!.id)    // resolved to the built-in stop
        // A latitude and longitude pair gives a Coordinates row instead of name hits.
        type(a, "32.78, -96.80"); bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.waitFor { "Coordinates" in Stubs.sheetTexts(a) }
        type(a, "zzqx"); bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.waitFor { "Nothing found. Try adding the city or state." in Stubs.sheetTexts(a) }
    }

    @Test
    fun nameSearchMatchesWordPrefixesAndRanksNameHitsFirst() {
        // Letters are lower-cased. The curly apostrophe is dropped, so Love's becomes one word,
        // while the hyphen splits words and # vanishes.
        assertEquals(listOf("loves", "travel", "stop", "42"), PlacesRepo.searchWords("Love\u2019s Travel-Stop #42"))
        val repo = PlacesRepo(RuntimeEnvironment.getApplication())
        fun names(q: String) = runBlocking { repo.searchByName(q, LatLng(32.78, -96.80)) }.map { it.name }
        // first name word first; then other name words (truck stops over plain); address-only last
        assertEquals(listOf("Oak Cliff Diesel", "Red Oak Travel Center"), names("oak").take(2))
        // Only one place matches both words, with trin matching as a prefix.
        assertEquals("Trinity Truck Plaza", names("dallas trin").single())
        // Punctuation alone gives no words and so no results.
        assertTrue(names("!!").isEmpty())
    }

    @Test
    fun photonAnswersBecomePlacesAndCoordinatesBecomeAPin() {
        // Photon features put longitude before latitude, as GeoJSON does.
        fun feature(props: String, lon: Double = -96.8) =
            """{"geometry":{"coordinates":[$lon,32.7]},"properties":{$props}}"""
        val json = JSONObject("""{"features":[
            ${feature(""""name":"Pilot Travel Center","osm_value":"fuel","osm_type":"N","osm_id":7,"city":"Dallas"""")},
            ${feature(""""name":"Shell","osm_value":"fuel","osm_type":"N","osm_id":8""")},
            ${feature(""""housenumber":"12","street":"Elm St","osm_key":"place","osm_value":"house","city":"Dallas"""")},
            ${feature(""""name":"Shell","osm_value":"fuel","osm_type":"N","osm_id":9""", -96.7)},
            ${feature(""""osm_value":"city"""")}]}""")
        // Five features give three places. Pilot Travel Center becomes a truck stop and Shell a
        // diesel stop, though both are fuel. The house is named from its number and street and
        // gets a search:place id. The nameless city is left out.
        val got = Search.parse(json).map { listOf(it.id, it.name, it.address, it.category, it.location.longitude) }
        assertEquals(listOf(
            listOf("osm:n7", "Pilot Travel Center", "Dallas", Category.TRUCK_STOP, -96.8),
            listOf("osm:n8", "Shell", "", Category.DIESEL, -96.8),
            listOf("search:place:0", "12 Elm St", "Dallas", Category.PLACE, -96.8)), got)
        // Surrounding spaces are trimmed and a space works as the separator. The pin's id drops
        // the trailing zero of -96.80, and its address shows five decimals.
        val pin = Search.search(" 32.78 -96.80 ", null).single()
        assertEquals(listOf("pin:32.78,-96.8", "Coordinates", "32.78000, -96.80000", Category.PLACE),
            listOf(pin.id, pin.name, pin.address, pin.category))
        Stubs.pointAppAtStubs()
        assertTrue(Search.search("-96.80, 32.78", null).none { it.name == "Coordinates" })  // latitude out of range
    }
}
