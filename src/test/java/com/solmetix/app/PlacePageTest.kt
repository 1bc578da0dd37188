/*
 * Walks the place page and the dropped-pin page through taps on the bottom sheet: facts and
 * contact links, a status, price and review report, directions, and a place a driver adds that the
 * Truck Parking chip then finds. Each step taps a sheet text, answers its dialog through
 * SheetTaps.fill and waits for the redrawn text, so the earlier steps leave the state the later
 * ones check.
 */
package com.solmetix.app

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapGestures
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlacePageTest {
    /**
     * Polls through Stubs.waitFor until some sheet text equals text exactly.
     */
    private fun shows(a: MainActivity, text: String) = Stubs.waitFor { text in Stubs.sheetTexts(a) }

    @Test
    fun placePageShowsFactsAndTakesReportsPricesAndReviews() {
        val a = Stubs.startMainActivity(grantPermissions = Stubs.FINE_LOCATION)
        // Only the id, position and category are set; the price is keyed by the id, the same one
        // Trinity Truck Plaza's page reads.
        val stop = Poi("osm:n9100000101", "", "", LatLng(32.655, -96.833), Category.TRUCK_STOP)
        runBlocking { a.community.addPrice(stop, 3.899, null) }   // another driver's price
        SheetTaps.openPlace(a, "Trinity Truck Plaza")
        shows(a, "Diesel \$3.899   Open 24/7")   // RefreshPlace redrew the page with it
        assertTrue("120 truck spots • Showers • Restrooms • Truck diesel lanes • DEF • Wi-Fi • ATM" in Stubs.sheetTexts(a))
        Stubs.tap(a, "Call", wholeText = true)
        assertEquals(Intent.ACTION_DIAL to "tel:+1 214-555-0141", shadowOf(a).nextStartedActivity.let { it.action to it.dataString })
        Stubs.tap(a, "https://trinitytruckplaza.example", wholeText = true)
        assertEquals("https://trinitytruckplaza.example", shadowOf(a).nextStartedActivity.dataString)

        Stubs.tap(a, "Parking full", wholeText = true)
        shows(a, "Parking full • just now")
        assertEquals("Thanks - saved on this phone", Stubs.latestToast())

        Stubs.tap(a, "Update price", wholeText = true)
        // 15.01 is refused with a toast, so the same dialog is opened again for a valid price.
        SheetTaps.fill("15.01")
        assertEquals("That price doesn't look right", Stubs.latestToast())
        Stubs.tap(a, "Update price", wholeText = true)
        // A leading dollar sign is accepted; the second field is the DEF price.
        SheetTaps.fill("\$3.459", "2.89")
        shows(a, "\$3.459 /gal   DEF \$2.89")

        shows(a, "No reviews yet. Be the first.")
        Stubs.tap(a, "Write a review", wholeText = true)
        SheetTaps.fill("Clean showers", "Sam")
        shows(a, "Clean showers")
        shows(a, "Reviews  ★ 4.0 (1)")
        assertTrue(Stubs.sheetTexts(a).any { it.startsWith("★★★★☆  Sam • ") })

        // Directions need a position to route from, so a fix is given first.
        SheetTaps.gpsFix(a, 32.78, -96.80)
        Stubs.tap(a, "Directions", wholeText = true)
        Stubs.waitFor { a.page == MainActivity.Page.TRIP }
    }

    @Test
    fun droppedPinAddsAMissingPlaceThatSearchesFind() {
        val a = Stubs.startMainActivity()
        val offer = "Is this a truck stop, parking or weigh station the map is missing? Add it for other drivers"
        SheetTaps.moveMap(a, 32.70, -96.76)
        MapGestures.longPress(a.map!!, 32.70, -96.76)
        assertEquals("Dropped pin", a.currentPlace!!.name)
        Stubs.tap(a, offer, wholeText = true)
        // A name of only a space is refused like an empty one.
        SheetTaps.fill(" ")
        assertEquals("Give it a name", Stubs.latestToast())
        Stubs.tap(a, offer, wholeText = true)
        SheetTaps.fill("Gate 9 Lot", "20 spots")
        Stubs.waitFor { Stubs.latestToast() == "Added - thanks" }
        assertEquals(MainActivity.Page.HOME, a.page)
        SheetTaps.chip(a, "Truck Parking")
        shows(a, "Gate 9 Lot")
        val t = Stubs.sheetTexts(a)
        // In the results list the line after a driver-added place's name marks where it came from.
        assertEquals("Added by a driver", t[t.indexOf("Gate 9 Lot") + 1])
        SheetTaps.openPlace(a, "Gate 9 Lot")
        assertTrue("Added by a driver" in Stubs.sheetTexts(a))
    }
}
