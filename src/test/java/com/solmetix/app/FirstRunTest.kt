package com.solmetix.app

import android.content.Context
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The first run's disclaimer → licence check → truck-setup prompt. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @Test
    fun disclaimerThenLicenceThenTruckSetup() {
        Stubs.pointAppAtStubs(); Stubs.resetRepos()
        // "Exit" on the disclaimer finishes the activity.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Stubs.dialogShows(Stubs.latestDialog(), "For informational purposes only"))
        Stubs.pressButton(Stubs.latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(first.isFinishing)

        // "I understand": a fresh install is in its trial, so the next dialog is the truck-setup prompt.
        val ctrl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctrl.get()
        val disclaimer = Stubs.latestDialog()
        Stubs.pressButton(disclaimer, AlertDialog.BUTTON_POSITIVE)
        val prompt = Stubs.latestDialog()
        assertTrue(prompt !== disclaimer && Stubs.dialogShows(prompt, "Set up your truck"))
        assertEquals(30, SolmeTixLicense.daysLeft(a))
        // "Later" leaves profileSet false, so a restore (no disclaimer, licence still checked) asks again; "Set up" opens the editor.
        Stubs.pressButton(prompt, AlertDialog.BUTTON_NEGATIVE)
        val prefs = a.getSharedPreferences("app", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("profileSet", false))
        val again = ctrl.recreate().get()
        assertTrue(Stubs.dialogShows(Stubs.latestDialog(), "Set up your truck"))
        Stubs.pressButton(Stubs.latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(TruckProfileActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertTrue(prefs.getBoolean("profileSet", false))
        // A restore once the trial is over: no disclaimer, the licence check blocks.
        a.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putInt("trialStart", HeirloomKey.todayDays() - 30).commit()
        ctrl.recreate()
        assertTrue(Stubs.dialogShows(Stubs.latestDialog(), "Your free trial has ended"))
    }
}
