package org.maplibre.android.maps

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solmetix.app.Box
import com.solmetix.app.Hazards
import com.solmetix.app.LatLng
import com.solmetix.app.MainActivity
import com.solmetix.app.R
import com.solmetix.app.SheetTaps
import com.solmetix.app.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plays a driver's tap and long press on the app's map (this package sees the listener lists). */
object MapGestures {
    fun tap(m: MapLibreMap, lat: Double, lon: Double) =
        m.mapClickListeners.forEach { it.onMapClick(org.maplibre.android.geometry.LatLng(lat, lon)) }
    fun longPress(m: MapLibreMap, lat: Double, lon: Double) =
        m.mapLongClickListeners.forEach { it.onMapLongClick(org.maplibre.android.geometry.LatLng(lat, lon)) }
}

@RunWith(RobolectricTestRunner::class)
class HazardReportTest {
    private fun title(d: AlertDialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun stored(a: MainActivity) =
        runBlocking { a.community.hazards(Box(32.0, -97.5, 33.5, -96.0)) }.map { it.type to it.location }

    @Test
    fun reportStoresAHazardAtTheMapCentreOrTheFixAndATapConfirmsIt() {
        val a = Stubs.startMainActivity(grantPermissions = Stubs.FINE_LOCATION)
        SheetTaps.moveMap(a, 32.78, -96.80)
        // The camera-idle hazard fetch lands first; landing later it would replace the drawn report.
        repeat(10) { Thread.sleep(30); Stubs.idleMainLooper() }
        a.findViewById<View>(R.id.btnReport).performClick()
        var d = Stubs.latestDialog()
        assertEquals("Report at map center", title(d))
        val items = d.listView.adapter
        assertEquals(Hazards.TYPES.values.toList(), (0 until items.count).map { items.getItem(it).toString() })
        d.listView.performItemClick(null, 1, 1)
        Stubs.waitFor { Stubs.latestToast() == "Saved on this phone" }
        assertEquals(listOf("crash" to LatLng(32.78, -96.80)), stored(a))
        MapGestures.tap(a.map!!, 32.7801, -96.8001)   // drawn at once: the tap finds it
        d = Stubs.latestDialog()
        assertEquals("💥 Crash", title(d))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // "Still there"
        Stubs.waitFor { stored(a).size == 2 }
        SheetTaps.gpsFix(a, 32.70, -96.75)
        a.findViewById<View>(R.id.btnReport).performClick()
        d = Stubs.latestDialog()
        assertEquals("Report at your location", title(d))
        d.listView.performItemClick(null, 0, 0)
        Stubs.waitFor { stored(a).size == 3 }
        assertEquals("police" to LatLng(32.70, -96.75), stored(a).last())
    }
}
