package com.solmetix.app

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 3: the truck profile editor, and MainActivity's return from it. */
@RunWith(RobolectricTestRunner::class)
class TruckProfileTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun tap(root: View, t: String) {
        var v: View? = views(root).first { it is TextView && it.text.startsWith(t) }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick(); idle()
    }
    private fun routeRequests() = Stubs.server.requests().count { it.startsWith("POST /route") }

    @Test
    fun editorSavesSaneNumbersAndMainRedrawsAndReroutes() {
        Stubs.pointAppAtStubs(); Stubs.resetRepos()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.78; longitude = -96.80; time = System.currentTimeMillis() })
        TruckProfile(heightInches = 14 * 12, weightLbs = 70_000).save(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        val sheet = a.findViewById<View>(R.id.sheetContent)

        // The home truck card opens the editor, which shows the saved profile.
        tap(sheet, "🚚  Your truck")
        val request = shadowOf(a).nextStartedActivityForResult.intent
        val t = Robolectric.buildActivity(TruckProfileActivity::class.java, request).setup().get()
        val f = views(t.window.decorView).filterIsInstance<EditText>()   // ft, in, weight, length, width, axles, trailers
        assertEquals(listOf("14", "0", "70000", "72", "102", "5", "1"), f.map { it.text.toString() })
        // Height or weight out of range: the toast, nothing saved, the editor stays.
        f[0].setText("19"); tap(t.window.decorView, "SAVE")
        assertEquals("Check height and weight - those numbers look off", ShadowToast.getTextOfLatestToast())
        f[0].setText("13"); f[2].setText("500"); tap(t.window.decorView, "SAVE")
        assertFalse(t.isFinishing); assertEquals(14 * 12, TruckProfile.load(t).heightInches)
        // Sane numbers: saved, RESULT_OK; back home the truck card shows the new summary.
        f[1].setText("6"); f[2].setText("75000"); tap(t.window.decorView, "SAVE")
        assertTrue(t.isFinishing); assertEquals(Activity.RESULT_OK, shadowOf(t).resultCode)
        assertEquals(TruckProfile(heightInches = 162, weightLbs = 75_000), TruckProfile.load(t))
        shadowOf(a).receiveResult(request, shadowOf(t).resultCode, null); idle()
        assertTrue(views(sheet).any { it is TextView && it.text.startsWith("13'6\" • 75,000 lb • 72 ft • 5 axles") })

        // With a planned trip (not driving), a saved profile routes again; a cancelled edit does not.
        val bar = a.findViewById<EditText>(R.id.searchBar)
        bar.setText("Trinity"); bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Stubs.waitFor { a.page == MainActivity.Page.SEARCH }
        tap(sheet, "Trinity Truck Plaza")
        Stubs.waitFor { a.page == MainActivity.Page.PLACE }
        tap(sheet, "Directions")
        Stubs.waitFor { a.page == MainActivity.Page.TRIP && !a.busy }
        val routed = routeRequests()
        a.findViewById<View>(R.id.btnProfile).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null); idle()
        assertEquals(routed, routeRequests())
        a.findViewById<View>(R.id.btnProfile).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Stubs.waitFor { routeRequests() == routed + 1 && !a.busy }
        assertEquals(MainActivity.Page.TRIP, a.page)
    }
}
