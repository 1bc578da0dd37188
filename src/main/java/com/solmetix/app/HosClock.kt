package com.solmetix.app

import android.content.Context

/**
 * Hours-of-service clock: remaining driving time, remaining on-duty window and
 * driving time until the 30-minute break is due, persisted in shared preferences.
 */
data class HosClock(
    val driveLeftSec: Double = DRIVE_MAX,
    val shiftLeftSec: Double = SHIFT_MAX,
    /** driving time remaining before the 30-minute break is due */
    val breakDueSec: Double = BREAK_AFTER,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /** Seconds of driving available right now before a break or reset is forced. */
    val untilNextStopSec: Double
        get() = minOf(driveLeftSec, shiftLeftSec, breakDueSec).coerceAtLeast(0.0)

    /** Decay the clock by [elapsedSec]; drive and break time only count down while driving. */
    fun tick(elapsedSec: Double, driving: Boolean): HosClock {
        // The on-duty window counts down whether or not the truck is moving; all counters stop at
        // zero. For example, 3600 s of driving left minus 600 s driving gives 3000.
        val shift = (shiftLeftSec - elapsedSec).coerceAtLeast(0.0)
        val drive = if (driving) (driveLeftSec - elapsedSec).coerceAtLeast(0.0) else driveLeftSec
        return copy(
            driveLeftSec = drive,
            shiftLeftSec = shift,
            breakDueSec = if (driving) (breakDueSec - elapsedSec).coerceAtLeast(0.0) else breakDueSec,
            updatedAt = System.currentTimeMillis(),
        )
    }

    /**
     * Only the break counter resets; drive time and on-duty window keep their values.
     */
    fun tookBreak(): HosClock = copy(breakDueSec = BREAK_AFTER, updatedAt = System.currentTimeMillis())

    /**
     * Values are stored as Float, and apply() writes asynchronously.
     */
    fun save(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putFloat("drive", driveLeftSec.toFloat()).putFloat("shift", shiftLeftSec.toFloat())
        .putFloat("break", breakDueSec.toFloat()).putLong("updated", updatedAt).apply()

    companion object {
        const val DRIVE_MAX = 11 * 3600.0 // 11h driving
        const val SHIFT_MAX = 14 * 3600.0 // 14h on-duty window
        const val BREAK_AFTER = 8 * 3600.0 // break due after 8h driving
        const val BREAK_LEN = 30 * 60.0
        const val RESET_LEN = 10 * 3600.0
        private const val PREFS = "hos"

        fun freshDay() = HosClock()

        fun load(ctx: Context): HosClock {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // No saved "drive" key means nothing was saved, so a full fresh day is returned. Time
            // passed since updatedAt is not subtracted here.
            if (!p.contains("drive")) return freshDay()
            return HosClock(
                p.getFloat("drive", DRIVE_MAX.toFloat()).toDouble(),
                p.getFloat("shift", SHIFT_MAX.toFloat()).toDouble(),
                p.getFloat("break", BREAK_AFTER.toFloat()).toDouble(),
                p.getLong("updated", System.currentTimeMillis()),
            )
        }
    }
}
