package com.solmetix.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 1: the first run's disclaimer → licence check → truck-setup prompt. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())
    private fun shows(d: AlertDialog, s: String) = d.isShowing && texts(d.window!!.decorView).any { s in it }
    private fun click(d: AlertDialog, which: Int) { d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun disclaimerThenLicenceThenTruckSetup() {
        Stubs.pointAppAtStubs(); Stubs.resetRepos()
        // "Exit" on the disclaimer finishes the activity.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(shows(latest(), "For informational purposes only"))
        click(latest(), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(first.isFinishing)

        // "I understand": a fresh install is in its trial, so the next dialog is the truck-setup prompt.
        val ctrl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctrl.get()
        val disclaimer = latest()
        click(disclaimer, AlertDialog.BUTTON_POSITIVE)
        val prompt = latest()
        assertTrue(prompt !== disclaimer && shows(prompt, "Set up your truck"))
        assertEquals(30, SolmeTixLicense.daysLeft(a))
        // "Later" leaves profileSet false, so a restore (no disclaimer, licence still checked) asks again; "Set up" opens the editor.
        click(prompt, AlertDialog.BUTTON_NEGATIVE)
        val prefs = a.getSharedPreferences("app", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("profileSet", false))
        val again = ctrl.recreate().get()
        assertTrue(shows(latest(), "Set up your truck"))
        click(latest(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(TruckProfileActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertTrue(prefs.getBoolean("profileSet", false))
        // A restore once the trial is over: no disclaimer, the licence check blocks.
        a.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putInt("trialStart", HeirloomKey.todayDays() - 30).commit()
        ctrl.recreate()
        assertTrue(shows(latest(), "Your free trial has ended"))
    }
}
