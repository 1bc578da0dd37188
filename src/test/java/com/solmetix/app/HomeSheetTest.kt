package com.solmetix.app

import android.speech.tts.TextToSpeech
import android.view.View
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The home sheet's cards and buttons, and the back button on each page. */
@RunWith(RobolectricTestRunner::class)
class HomeSheetTest {
    @Test
    fun homeSheetCardsAndButtons() {
        val a = Stubs.startMainActivity(pressLaterOnTruckSetup = true)
        Stubs.waitFor { Stubs.sheetTexts(a).any { "truck places built in" in it } }
        assertTrue(Stubs.sheetTexts(a).any { it.startsWith("24 truck places built in (from 2025-06-01). Works with no signal.") })
        // Hours of service: Took break resets only the break clock, New day all three; Edit opens the editor.
        HosClock(3600.0, 7200.0, 600.0).save(a)
        Stubs.tap(a, "Took break")
        assertEquals(HosClock(3600.0, 7200.0, HosClock.BREAK_AFTER, 0), HosClock.load(a).copy(updatedAt = 0))
        Stubs.tap(a, "New day")
        assertEquals(HosClock.DRIVE_MAX, HosClock.load(a).driveLeftSec, 0.0)
        assertTrue(Stubs.sheetTexts(a).contains("11:00"))
        Stubs.tap(a, "Edit")
        assertTrue(Stubs.dialogShows(Stubs.latestDialog(), "Copy these from your ELD."))
        Stubs.latestDialog().dismiss()
        // Driver name.
        Stubs.tap(a, "Name on reviews: Driver")
        Stubs.dialogFields(Stubs.latestDialog()).single().setText("Rosa")
        Stubs.pressButton(Stubs.latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals("Rosa", a.community.driverName)
        assertTrue(Stubs.sheetTexts(a).any { it.startsWith("Name on reviews: Rosa") })
        // Voice: Mute / Voice on also switch btnMute; presets and Test speak the sample.
        val mute = a.findViewById<TextView>(R.id.btnMute)
        Stubs.tap(a, "🔇  Mute")
        assertTrue(Voice.muted(a)); assertEquals("🔇", mute.text.toString())
        assertTrue(Stubs.sheetTexts(a).any { it.startsWith("Muted.") })
        Stubs.tap(a, "🔊  Voice on")
        assertFalse(Voice.muted(a)); assertEquals("🔊", mute.text.toString())
        Stubs.tap(a, "Slow")
        assertEquals(0.75f, Voice.rate(a))
        assertTrue(Stubs.sheetTexts(a).any { it.startsWith("Speed: Slow.") })
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS); Stubs.idleMainLooper()   // the engine reports ready
        assertTrue(tts.lastSpokenText.startsWith("In half a mile, keep right"))
        tts.clearLastSpokenText()
        Stubs.tap(a, "Test")
        assertTrue(tts.lastSpokenText.startsWith("In half a mile, keep right"))
        Stubs.tap(a, "Deep & laid-back")
        assertEquals("Deep", Voice.style(a))
        // Options: HOS off hides the HOS card; North up also switches btnDirection.
        Stubs.tap(a, "Off")
        assertFalse(AppSettings.hosOn(a)); assertFalse(Stubs.sheetTexts(a).contains("Hours of service"))
        assertEquals("Hours of service off", Stubs.latestToast())
        Stubs.tap(a, "On")
        assertTrue(AppSettings.hosOn(a)); assertTrue(Stubs.sheetTexts(a).contains("Hours of service"))
        Stubs.tap(a, "North up")
        assertFalse(AppSettings.truckUp(a)); assertEquals("N", a.findViewById<TextView>(R.id.btnDirection).text.toString())
        Stubs.tap(a, "Truck up")
        assertEquals("▲", a.findViewById<TextView>(R.id.btnDirection).text.toString())
        assertTrue(Stubs.sheetTexts(a).any { it.startsWith("Free trial: 30 days left") })
        Stubs.tap(a, "Enter Your Key")
        assertTrue(Stubs.dialogShows(Stubs.latestDialog(), "Paste the key from your email"))
        Stubs.latestDialog().dismiss()
        // The truck card opens the editor.
        Stubs.tap(a, "🚚  Your truck")
        assertEquals(TruckProfileActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesWhereEachPageSays() {
        val a = Stubs.startMainActivity(grantPermissions = Stubs.FINE_LOCATION, lastKnownFix = LatLng(32.78, -96.80),
            pressLaterOnTruckSetup = true)
        Stubs.waitFor { Stubs.sheetTexts(a).any { "truck places built in" in it } }
        val bar = a.findViewById<EditText>(R.id.searchBar)
        fun page(p: MainActivity.Page) = Stubs.waitFor { a.page == p }
        fun search() { bar.setText("Trinity"); bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH); page(MainActivity.Page.SEARCH) }
        fun trip() { search(); Stubs.tap(a, "Trinity Truck Plaza"); page(MainActivity.Page.PLACE); Stubs.tap(a, "Directions"); page(MainActivity.Page.TRIP) }
        // Home: the system's back (finish).
        a.onBackPressed(); Stubs.idleMainLooper()
        assertTrue(a.isFinishing); shadowOf(a).resetIsFinishing()
        // Search page: back clears the query and returns home.
        search()
        a.onBackPressed(); Stubs.idleMainLooper()
        assertEquals("", bar.text.toString()); assertEquals(MainActivity.Page.HOME, a.page)
        // A place opened from the search page goes back to it.
        search(); Stubs.tap(a, "Trinity Truck Plaza"); page(MainActivity.Page.PLACE)
        a.onBackPressed()
        page(MainActivity.Page.SEARCH)
        // Trip page: back clears the trip.
        Stubs.tap(a, "Trinity Truck Plaza"); page(MainActivity.Page.PLACE); Stubs.tap(a, "Directions"); page(MainActivity.Page.TRIP)
        a.onBackPressed(); Stubs.idleMainLooper()
        assertEquals(MainActivity.Page.HOME, a.page); assertFalse(Stubs.sheetTexts(a).any { it.startsWith("Trip to") })
        // Driving: back hides the sheet, then moves the task back (the drive goes on).
        trip(); Stubs.tap(a, "Start")
        val sheet = BottomSheetBehavior.from(a.findViewById<View>(R.id.sheet))
        sheet.state = BottomSheetBehavior.STATE_COLLAPSED
        a.onBackPressed(); Stubs.idleMainLooper()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state); assertFalse(shadowOf(a).isTaskMovedToBack)
        a.onBackPressed(); Stubs.idleMainLooper()
        assertTrue(shadowOf(a).isTaskMovedToBack); assertFalse(a.isFinishing)
        NavSession.route = null; NavSession.destination = null; NavSession.stops = emptyList()   // the session outlives this test
    }
}
