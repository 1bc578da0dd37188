package com.solmetix.app

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The HOS editor's parsing, HosClock and HosPlanner. */
@RunWith(RobolectricTestRunner::class)
class HoursOfServiceTest {
    private val h = 3600.0

    /** A straight-line route taking [hours], one point per hour. */
    private fun route(hours: Int) = TruckRoute(
        points = List(hours + 1) { LatLng(32.0 + it * 0.5, -96.8) }, maneuvers = emptyList(),
        lengthMeters = hours * 100_000.0, durationSec = hours * h, baseDurationSec = hours * h, warnings = emptyList(),
        speedLimitMps = FloatArray(hours + 1), timeAtSec = DoubleArray(hours + 1) { it * h })

    @Test
    fun editDialogReadsClampsAndKeepsOldValueForGarbage() {
        val a = Stubs.startMainActivity(pressLaterOnTruckSetup = true, waitForPlaces = false)
        fun edit(drive: String, shift: String, brk: String): HosClock {
            Stubs.tap(a, "Edit", wholeText = true)
            val f = Stubs.dialogFields(Stubs.latestDialog())
            f.zip(listOf(drive, shift, brk)).forEach { (e, t) -> e.setText(t) }
            Stubs.pressButton(Stubs.latestDialog(), AlertDialog.BUTTON_POSITIVE)
            return HosClock.load(a)
        }
        var c = edit("8:30", "8", "soon")
        assertEquals(listOf(8.5 * h, 8 * h, 8 * h), listOf(c.driveLeftSec, c.shiftLeftSec, c.breakDueSec))
        assertTrue(Stubs.views(Stubs.sheet(a)).any { it is TextView && it.text == "8:30" })
        // Clamped to the limits and at zero; "7:" is 7 hours; unreadable hours keep the old value.
        c = edit("12:00", "-3", "7:")
        assertEquals(listOf(11 * h, 0.0, 7 * h), listOf(c.driveLeftSec, c.shiftLeftSec, c.breakDueSec))
        c = edit("x:30", "1:2:3", "2.5")
        assertEquals(listOf(11 * h, 0.0, 2.5 * h), listOf(c.driveLeftSec, c.shiftLeftSec, c.breakDueSec))
    }

    @Test
    fun plannerInsertsBreaksAndResets() {
        val now = 1_000_000L
        // Fresh clocks, 20 h of driving: break at 8 h, reset at 11 h, break at 19 h (8 h after the reset).
        val p = HosPlanner.plan(route(20), HosClock(), now)
        assertEquals(listOf(HosEvent.Type.BREAK, HosEvent.Type.RESET, HosEvent.Type.BREAK), p.events.map { it.type })
        assertEquals(listOf(8 * h, 11 * h, 19 * h), p.events.map { it.driveSec })
        assertEquals(listOf(8, 11, 19), p.events.map { it.routeIndex })
        // Each ETA adds the earlier stops: the reset is due after 11 h driving plus the 30-min break.
        assertEquals(now + (11.5 * h * 1000).toLong(), p.events[1].etaEpochMs)
        assertEquals(now + ((20 + 11) * h * 1000).toLong(), p.arrivalEpochMs)
        assertEquals(2, p.days)
        // A limit that runs out exactly at arrival adds no stop.
        assertEquals(emptyList<HosEvent>(), HosPlanner.plan(route(8), HosClock(), now).events)
        // The break counts against the on-duty window: 9 h left, break at 8 h, reset at 8.5 h.
        val tight = HosPlanner.plan(route(10), HosClock(shiftLeftSec = 9 * h), now).events
        assertEquals(listOf(8 * h to HosEvent.Type.BREAK, 8.5 * h to HosEvent.Type.RESET), tight.map { it.driveSec to it.type })
        // An exhausted clock stops at once.
        assertEquals(0.0, HosPlanner.plan(route(3), HosClock(driveLeftSec = 0.0), now).events.first().driveSec, 0.0)
    }

    @Test
    fun clockTicksAndPersists() {
        val c = HosClock(3 * h, 5 * h, 2 * h)
        val driving = c.tick(600.0, driving = true)
        assertEquals(listOf(3 * h - 600, 5 * h - 600, 2 * h - 600), listOf(driving.driveLeftSec, driving.shiftLeftSec, driving.breakDueSec))
        // Stopped: only the on-duty window runs; every counter stops at zero.
        val parked = c.tick(6 * h, driving = false)
        assertEquals(listOf(3 * h, 0.0, 2 * h), listOf(parked.driveLeftSec, parked.shiftLeftSec, parked.breakDueSec))
        assertEquals(0.0, c.tick(10 * h, driving = true).driveLeftSec, 0.0)
        assertEquals(2 * h, c.untilNextStopSec, 0.0)
        assertEquals(listOf(3 * h, 5 * h, HosClock.BREAK_AFTER), c.tookBreak().let { listOf(it.driveLeftSec, it.shiftLeftSec, it.breakDueSec) })
        // Persisted: nothing saved gives a fresh day; a saved clock loads back.
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(HosClock.DRIVE_MAX, HosClock.load(ctx).driveLeftSec, 0.0)
        driving.save(ctx)
        assertEquals(driving, HosClock.load(ctx))
    }
}
