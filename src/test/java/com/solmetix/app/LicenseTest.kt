package com.solmetix.app

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The 30-day trial, the blocking dialog and the key dialog; then HeirloomKey's refusals and the trial arithmetic. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private fun prefs() = ctx.getSharedPreferences("license", Context.MODE_PRIVATE)
    @Test
    fun trialThenBlockingDialogAndKeyDialog() {
        // A fresh install is in its trial: no licence dialog, and the Options card counts the days.
        // (Each start accepts the disclaimer, which runs the licence check.)
        val fresh = Stubs.startMainActivity(waitForPlaces = false)
        assertTrue(Stubs.dialogShows(Stubs.latestDialog(), "Set up your truck"))
        assertTrue(Stubs.sheetTexts(fresh).any { it.startsWith("Free trial: 30 days left") })
        fresh.finish()

        // The trial is over: the blocking dialog.
        prefs().edit().putInt("trialStart", HeirloomKey.todayDays() - 31).commit()
        val a = Stubs.startMainActivity(waitForPlaces = false)
        val block = Stubs.latestDialog()
        assertTrue(Stubs.dialogShows(block, "Your free trial has ended"))
        // "Enter Your Key": Save keeps the key dialog open with HeirloomKey's message on the field.
        Stubs.pressButton(block, AlertDialog.BUTTON_POSITIVE)
        val keyDialog = Stubs.latestDialog()
        val field = Stubs.dialogFields(keyDialog).single()
        field.setText("CI1-7K3M9P2Q")
        Stubs.pressButton(keyDialog, AlertDialog.BUTTON_POSITIVE)
        assertTrue(keyDialog.isShowing)
        assertEquals("That license key is for Consign It, not SolmeTix.", field.error?.toString())
        assertNull(prefs().getString("key", null))
        // Cancel goes back to the check, which blocks again; "Exit" finishes.
        Stubs.pressButton(keyDialog, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(Stubs.latestDialog() !== block && Stubs.dialogShows(Stubs.latestDialog(), "Your free trial has ended"))
        Stubs.pressButton(Stubs.latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)

        // A stored key that HeirloomKey refuses names the reason; "Buy a key" opens the shop and finishes.
        prefs().edit().putString("key", "HP1-0000").commit()
        val b = Stubs.startMainActivity(waitForPlaces = false)
        assertTrue(Stubs.dialogShows(Stubs.latestDialog(), "Your SolmeTix key has run out"))
        assertTrue(Stubs.dialogShows(Stubs.latestDialog(), "That license key is incomplete"))
        Stubs.pressButton(Stubs.latestDialog(), AlertDialog.BUTTON_NEUTRAL)
        val shop = shadowOf(b).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals("https://keyshop.example/buy", shop.dataString)
        assertTrue(b.isFinishing)
    }

    @Test
    fun heirloomKeyRefusals() {
        fun refusal(text: String) = HeirloomKey.read(text).also { assertFalse(text, it.ok) }.error
        assertTrue(refusal("hello there").startsWith("That doesn't look like a SolmeTix license key"))
        // The prefix must stand alone: inside a longer word it is not found.
        assertTrue(refusal("XHP1-ABCD").startsWith("That doesn't look like"))
        assertEquals("That license key is for Heirloom Tax, not SolmeTix.", refusal("my key: ht1-abcd"))
        assertTrue(refusal("HP1-ABCU").contains("character that isn't part of any license key"))
        assertTrue(refusal("HP1-ABCD").endsWith("Please paste the whole key."))
        // 124 'Z's decode to 77 bytes of 0xFF: a 268-byte payload is announced but not there.
        assertEquals("That license key is incomplete - part of it may be missing.", refusal("HP1-" + "Z".repeat(124)))
        // Long enough, and O reads as 0, but the signature does not verify.
        assertTrue(refusal("HP1-" + "O".repeat(124)).startsWith("That license key isn't valid."))
        // A refused entry is not stored, so nothing is licensed.
        assertFalse(SolmeTixLicense.enter(ctx, "HP1-" + "0".repeat(124)).ok)
        assertNull(SolmeTixLicense.license(ctx))
        assertFalse(SolmeTixLicense.licensed(ctx))
    }

    @Test
    fun trialArithmetic() {
        val today = HeirloomKey.todayDays()
        fun daysLeftFrom(start: Int): Int { prefs().edit().putInt("trialStart", start).commit(); return SolmeTixLicense.daysLeft(ctx) }
        assertEquals(20, daysLeftFrom(today - 10))
        assertEquals(1, daysLeftFrom(today - 29))
        assertEquals(0, daysLeftFrom(today - 30))
        assertFalse(SolmeTixLicense.allowed(ctx))
        assertEquals(0, daysLeftFrom(today - 400))
        // A start in the future (a clock set back) restarts the trial today and is saved.
        assertEquals(30, daysLeftFrom(today + 5))
        assertEquals(today, prefs().getInt("trialStart", 0))
        assertTrue(SolmeTixLicense.allowed(ctx))
        assertEquals("January 1, 2000", HeirloomKey.dateText(0))
        assertEquals("March 1, 2000", HeirloomKey.dateText(60))
    }
}
