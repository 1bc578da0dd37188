package com.solmetix.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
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
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Job 4, the home sheet's cards and buttons, and job 15, the back button on each page. */
@RunWith(RobolectricTestRunner::class)
class HomeSheetTest {
    private lateinit var a: MainActivity
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View = a.findViewById(R.id.sheetContent)) = views(v).mapNotNull { (it as? TextView)?.text?.toString() }
    private fun says(d: AlertDialog, s: String) = d.isShowing && texts(d.window!!.decorView).any { s in it }
    /** Taps the sheet view whose text starts with [t] (or the card holding it). */
    private fun tap(t: String) {
        var v: View? = views(a.findViewById(R.id.sheetContent)).first { it is TextView && it.text.startsWith(t) }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick(); idle()
    }
    private fun start(gps: Boolean = false) {
        Stubs.pointAppAtStubs(); Stubs.resetRepos()
        val app = RuntimeEnvironment.getApplication()
        if (gps) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.78; longitude = -96.80; time = System.currentTimeMillis() })
        }
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()   // truck setup: "Later"
        Stubs.waitFor { a.places.builtInCount > 0 && texts().any { "truck places built in" in it } }
    }

    @Test
    fun homeSheetCardsAndButtons() {
        start()
        assertTrue(texts().any { it.startsWith("24 truck places built in (from 2025-06-01). Works with no signal.") })
        // Hours of service: Took break resets only the break clock, New day all three; Edit opens the editor.
        HosClock(3600.0, 7200.0, 600.0).save(a)
        tap("Took break")
        assertEquals(HosClock(3600.0, 7200.0, HosClock.BREAK_AFTER, 0), HosClock.load(a).copy(updatedAt = 0))
        tap("New day")
        assertEquals(HosClock.DRIVE_MAX, HosClock.load(a).driveLeftSec, 0.0)
        assertTrue(texts().contains("11:00"))
        tap("Edit")
        assertTrue(says(latest(), "Copy these from your ELD."))
        latest().dismiss()
        // Driver name.
        tap("Name on reviews: Driver")
        views(latest().window!!.decorView).filterIsInstance<EditText>().single().setText("Rosa")
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Rosa", a.community.driverName)
        assertTrue(texts().any { it.startsWith("Name on reviews: Rosa") })
        // Voice: Mute / Voice on also switch btnMute; presets and Test speak the sample.
        val mute = a.findViewById<TextView>(R.id.btnMute)
        tap("🔇  Mute")
        assertTrue(Voice.muted(a)); assertEquals("🔇", mute.text.toString())
        assertTrue(texts().any { it.startsWith("Muted.") })
        tap("🔊  Voice on")
        assertFalse(Voice.muted(a)); assertEquals("🔊", mute.text.toString())
        tap("Slow")
        assertEquals(0.75f, Voice.rate(a))
        assertTrue(texts().any { it.startsWith("Speed: Slow.") })
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS); idle()   // the engine reports ready
        assertTrue(tts.lastSpokenText.startsWith("In half a mile, keep right"))
        tts.clearLastSpokenText()
        tap("Test")
        assertTrue(tts.lastSpokenText.startsWith("In half a mile, keep right"))
        tap("Deep & laid-back")
        assertEquals("Deep", Voice.style(a))
        // Options: HOS off hides the HOS card; North up also switches btnDirection.
        tap("Off")
        assertFalse(AppSettings.hosOn(a)); assertFalse(texts().contains("Hours of service"))
        assertEquals("Hours of service off", ShadowToast.getTextOfLatestToast())
        tap("On")
        assertTrue(AppSettings.hosOn(a)); assertTrue(texts().contains("Hours of service"))
        tap("North up")
        assertFalse(AppSettings.truckUp(a)); assertEquals("N", a.findViewById<TextView>(R.id.btnDirection).text.toString())
        tap("Truck up")
        assertEquals("▲", a.findViewById<TextView>(R.id.btnDirection).text.toString())
        assertTrue(texts().any { it.startsWith("Free trial: 30 days left") })
        tap("Enter Your Key")
        assertTrue(says(latest(), "Paste the key from your email"))
        latest().dismiss()
        // The truck card opens the editor.
        tap("🚚  Your truck")
        assertEquals(TruckProfileActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesWhereEachPageSays() {
        start(gps = true)
        val bar = a.findViewById<EditText>(R.id.searchBar)
        fun page(p: MainActivity.Page) = Stubs.waitFor { a.page == p }
        fun search() { bar.setText("Trinity"); bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH); page(MainActivity.Page.SEARCH) }
        fun trip() { search(); tap("Trinity Truck Plaza"); page(MainActivity.Page.PLACE); tap("Directions"); page(MainActivity.Page.TRIP) }
        // Home: the system's back (finish).
        a.onBackPressed(); idle()
        assertTrue(a.isFinishing); shadowOf(a).resetIsFinishing()
        // Search page: back clears the query and returns home.
        search()
        a.onBackPressed(); idle()
        assertEquals("", bar.text.toString()); assertEquals(MainActivity.Page.HOME, a.page)
        // A place opened from the search page goes back to it.
        search(); tap("Trinity Truck Plaza"); page(MainActivity.Page.PLACE)
        a.onBackPressed()
        page(MainActivity.Page.SEARCH)
        // Trip page: back clears the trip.
        tap("Trinity Truck Plaza"); page(MainActivity.Page.PLACE); tap("Directions"); page(MainActivity.Page.TRIP)
        a.onBackPressed(); idle()
        assertEquals(MainActivity.Page.HOME, a.page); assertFalse(texts().any { it.startsWith("Trip to") })
        // Driving: back hides the sheet, then moves the task back (the drive goes on).
        trip(); tap("Start")
        val sheet = BottomSheetBehavior.from(a.findViewById<View>(R.id.sheet))
        sheet.state = BottomSheetBehavior.STATE_COLLAPSED
        a.onBackPressed(); idle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state); assertFalse(shadowOf(a).isTaskMovedToBack)
        a.onBackPressed(); idle()
        assertTrue(shadowOf(a).isTaskMovedToBack); assertFalse(a.isFinishing)
        NavSession.route = null; NavSession.destination = null; NavSession.stops = emptyList()   // the session outlives this test
    }
}
