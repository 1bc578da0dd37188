package com.solmetix.app

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategorySearchTest {
    private fun overpassCalls() = Stubs.server.requests().count { it.endsWith("/api/interpreter") }

    @Test
    fun chipListsPlacesNearTheMapWithCommunityDataAndSortsByDiesel() {
        val a = Stubs.startMainActivity()
        fun poi(id: String, lat: Double, lon: Double) = Poi("osm:n$id", "", "", LatLng(lat, lon), Category.DIESEL)
        runBlocking {
            a.community.addPrice(poi("9100000804", 32.7905, -96.685), 3.459, null)   // Buckner Fuel
            a.community.addPrice(poi("9100000802", 32.742, -96.824), 3.899, null)    // Oak Cliff Diesel
            a.community.addStatus(poi("9100000802", 32.742, -96.824), "fuel", "Long line")
            a.community.addReview(poi("9100000802", 32.742, -96.824), 4, "ok")
        }
        SheetTaps.moveMap(a, 32.78, -96.80)
        val calls = overpassCalls()
        SheetTaps.chip(a, "Diesel")
        Stubs.waitFor { a.page == MainActivity.Page.RESULTS && "\$3.899" in Stubs.sheetTexts(a) }
        assertEquals(calls, overpassCalls())   // the built-in index has fuel here
        var t = Stubs.sheetTexts(a)
        assertTrue("Near this area • ${a.results.size}" in t)
        assertEquals("★ 4.0 (1) • Long line • just now", t[t.indexOf("Oak Cliff Diesel") + 1])
        assertFalse("Duncanville Diesel" in t)
        Stubs.tap(a, "Sort by diesel price", wholeText = true)
        t = Stubs.sheetTexts(a)
        assertEquals(listOf("Buckner Fuel", "Oak Cliff Diesel"), t.filter { it.endsWith(" Fuel") || it.endsWith(" Diesel") }.take(2))
        assertTrue("✓ Cheapest diesel first" in t)
        Stubs.tap(a, "Missing something? Check OpenStreetMap for newer places here", wholeText = true)
        Stubs.waitFor { "Duncanville Diesel" in Stubs.sheetTexts(a) }   // only the stand-in Overpass has it
        // an area with no fuel or parking built in asks Overpass once, not again within 20 km
        SheetTaps.moveMap(a, 33.6, -96.8)
        SheetTaps.chip(a, "Truck Parking")
        Stubs.waitFor { "Nothing found here." in Stubs.sheetTexts(a) && !a.busy }
        SheetTaps.chip(a, "Diesel")
        Stubs.waitFor { "Diesel" in Stubs.sheetTexts(a) && !a.busy }
        assertEquals(calls + 2, overpassCalls())
    }

    @Test
    fun overpassTagsClassifyAndTwinsMerge() {
        fun cat(tags: String) = PlacesRepo.classify(JSONObject("{$tags}"))
        assertEquals(null, cat(""""amenity":"fuel","name":"Corner Gas""""))
        assertEquals(Category.TRUCK_STOP, cat(""""amenity":"fuel","brand":"Pilot""""))
        assertEquals(Category.DIESEL, cat(""""amenity":"fuel","brand":"Buc-ee's""""))
        assertEquals(Category.TRUCK_STOP, cat(""""amenity":"fuel","hgv":"yes","name":"Elm Travel Center""""))
        assertEquals(Category.DIESEL, cat(""""amenity":"fuel","fuel:HGV_diesel":"yes""""))
        assertEquals(Category.REST_AREA, cat(""""amenity":"fuel","highway":"rest_area""""))
        assertEquals(Category.CAT_SCALE, cat(""""amenity":"weighbridge","name":"CAT Scale""""))
        assertEquals(Category.WEIGH_STATION, cat(""""amenity":"weighbridge","name":"Catering""""))
        assertEquals(null, cat(""""amenity":"parking""""))
        assertEquals(Category.PARKING, cat(""""amenity":"parking","hgv":"designated""""))
        assertEquals(Category.WASH, cat(""""amenity":"car_wash","hgv":"yes""""))
        assertEquals(Category.REPAIR, cat(""""shop":"truck_repair""""))

        fun p(id: String, name: String, cat: Category, dLat: Double, brand: String? = null, phone: String? = null) =
            Poi(id, name, "", LatLng(32.7 + dLat, -96.8), cat, brand, phone = phone)
        val merged = PlacesRepo.merge(listOf(
            p("osm:n1", "Fuel", Category.DIESEL, 0.0, phone = "555"),
            p("osm:w2", "Stop", Category.TRUCK_STOP, 0.002, brand = "Pilot"),   // 222 m: fuel twin
            p("osm:n3", "Lot", Category.PARKING, 0.0015),                      // by the stop: folded
            p("osm:n4", "Lot A", Category.PARKING, 0.01, brand = "A"),
            p("osm:n5", "Lot B", Category.PARKING, 0.0105, brand = "B")))      // 56 m, other name and brand: kept
        assertEquals(listOf("osm:w2" to "555", "osm:n4" to null, "osm:n5" to null), merged.map { it.id to it.phone })
        assertEquals(Category.TRUCK_STOP, merged[0].category)

        val stop = p("s", "", Category.TRUCK_STOP, 0.0)
        assertTrue(PlacesRepo.matches(stop, Category.PARKING) && PlacesRepo.matches(stop, Category.DIESEL))
        assertFalse(PlacesRepo.matches(p("d", "", Category.DIESEL, 0.0), Category.PARKING))
        assertFalse(PlacesRepo.matches(stop, Category.REST_AREA))
    }
}
