package com.solmetix.app

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The truck profile editor, and MainActivity's return from it. */
@RunWith(RobolectricTestRunner::class)
class TruckProfileTest {
    private fun routeRequests() = Stubs.server.requests().count { it.startsWith("POST /route") }

    @Test
    fun editorSavesSaneNumbersAndMainRedrawsAndReroutes() {
        TruckProfile(heightInches = 14 * 12, weightLbs = 70_000).save(RuntimeEnvironment.getApplication())
        val a = Stubs.startMainActivity(grantPermissions = Stubs.FINE_LOCATION, lastKnownFix = LatLng(32.78, -96.80),
            pressLaterOnTruckSetup = true, waitForPlaces = false)
        val sheet = Stubs.sheet(a)

        // The home truck card opens the editor, which shows the saved profile.
        Stubs.tap(sheet, "🚚  Your truck")
        val request = shadowOf(a).nextStartedActivityForResult.intent
        val t = Robolectric.buildActivity(TruckProfileActivity::class.java, request).setup().get()
        val f = Stubs.views(t.window.decorView).filterIsInstance<EditText>()   // ft, in, weight, length, width, axles, trailers
        assertEquals(listOf("14", "0", "70000", "72", "102", "5", "1"), f.map { it.text.toString() })
        // Height or weight out of range: the toast, nothing saved, the editor stays.
        f[0].setText("19"); Stubs.tap(t.window.decorView, "SAVE")
        assertEquals("Check height and weight - those numbers look off", Stubs.latestToast())
        f[0].setText("13"); f[2].setText("500"); Stubs.tap(t.window.decorView, "SAVE")
        assertFalse(t.isFinishing); assertEquals(14 * 12, TruckProfile.load(t).heightInches)
        // Sane numbers: saved, RESULT_OK; back home the truck card shows the new summary.
        f[1].setText("6"); f[2].setText("75000"); Stubs.tap(t.window.decorView, "SAVE")
        assertTrue(t.isFinishing); assertEquals(Activity.RESULT_OK, shadowOf(t).resultCode)
        assertEquals(TruckProfile(heightInches = 162, weightLbs = 75_000), TruckProfile.load(t))
        shadowOf(a).receiveResult(request, shadowOf(t).resultCode, null); Stubs.idleMainLooper()
        assertTrue(Stubs.views(sheet).any { it is TextView && it.text.startsWith("13'6\" • 75,000 lb • 72 ft • 5 axles") })

        // With a planned trip (not driving), a saved profile routes again; a cancelled edit does not.
        val bar = a.findViewById<EditText>(R.id.searchBar)
        bar.setText("Trinity"); bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH }
        Stubs.tap(sheet, "Trinity Truck Plaza")
        Stubs.waitFor { a.page == MainActivity.Page.PLACE }
        Stubs.tap(sheet, "Directions")
        Stubs.waitFor { a.page == MainActivity.Page.TRIP && !a.busy }
        val routed = routeRequests()
        a.findViewById<View>(R.id.btnProfile).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null); Stubs.idleMainLooper()
        assertEquals(routed, routeRequests())
        a.findViewById<View>(R.id.btnProfile).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Stubs.waitFor { routeRequests() == routed + 1 && !a.busy }
        assertEquals(MainActivity.Page.TRIP, a.page)
    }
}
