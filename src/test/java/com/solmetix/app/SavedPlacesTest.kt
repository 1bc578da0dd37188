/*
 * Checks saved places from two sides. Through MainActivity's sheet it saves, renames, lists on
 * home, reopens and removes a place. Directly through SavedPlaces it checks that a save near the
 * same spot, or with the same id, replaces the older entry.
 */
package com.solmetix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedPlacesTest {
    @Test
    fun savedPlaceIsListedOnHomeAndOpensResolvedUnderItsName() {
        val a = Stubs.startMainActivity()
        SheetTaps.openPlace(a, "Trinity Truck Plaza")
        Stubs.tap(a, "☆  Save this place", wholeText = true)
        SheetTaps.fill("Yard")
        assertTrue("★  Saved as \"Yard\"" in Stubs.sheetTexts(a))
        Stubs.tap(a, "Rename", wholeText = true)
        SheetTaps.fill("Home yard")
        a.onBackPressed()
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH }
        a.onBackPressed()
        val home = Stubs.sheetTexts(a)
        assertEquals(listOf("⭐  Saved places", "Home yard"), home.filter { it.contains("Saved") || it.contains("yard", true) })
        Stubs.tap(a, "Home yard", wholeText = true)
        Stubs.waitFor { a.page == MainActivity.Page.PLACE }
        // Reopening resolves the saved entry back to the built-in place's id but keeps the name
        // given when saving.
        assertEquals("osm:n9100000101" to "Home yard", a.currentPlace!!.let { it.id to it.name })
        assertTrue("Open 24/7" in Stubs.sheetTexts(a))   // the built-in place's facts, not the saved copy's
        Stubs.tap(a, "Remove from saved", wholeText = true)
        assertEquals("Removed from saved places", Stubs.latestToast())
        assertTrue("☆  Save this place" in Stubs.sheetTexts(a))
        assertEquals(emptyList<SavedPlace>(), SavedPlaces.all(a))
    }

    @Test
    fun theSameSpotWithin30mIsReplacedNotDoubled() {
        val ctx = RuntimeEnvironment.getApplication()
        // northM becomes latitude at 111,195 m per degree, so the points differ only along one
        // meridian.
        fun p(id: String, northM: Double) = Poi(id, "", "", LatLng(32.7 + northM / 111_195, -96.8), Category.PARKING)
        fun names() = SavedPlaces.all(ctx).map { it.name }
        SavedPlaces.save(ctx, p("a", 0.0), "A")
        SavedPlaces.save(ctx, p("b", 20.0), "B")
        // B lies 20 m from A, inside 30 m, so it replaces A.
        assertEquals(listOf("B"), names())
        SavedPlaces.save(ctx, p("c", -40.0), "C")
        // C lies 40 m from where A was and 60 m from B, so it is added, and the newest save comes
        // first.
        assertEquals(listOf("C", "B"), names())
        // find uses the same 30 m rule: z is 25 m from C and 35 m from B.
        assertEquals("C", SavedPlaces.find(ctx, p("z", -15.0))?.name)
        SavedPlaces.save(ctx, p("b", 5000.0), "B2")   // the same id anywhere
        assertEquals(listOf("B2", "C"), names())
        // Index 1 is C, because B2 moved to the front.
        SavedPlaces.remove(ctx, SavedPlaces.all(ctx)[1])
        assertEquals(listOf("B2"), names())
    }
}
