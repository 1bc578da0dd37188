/*
 * Turns meters, seconds, speeds and epoch times into short US-English strings for the driver. Each
 * function stands alone, and the time-based ones read the system clock, so their output depends on
 * the moment of the call.
 */
package com.solmetix.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** Human-friendly formatting for driver-facing text. */
object Fmt {
    private const val M_PER_MILE = 1609.344
    private const val FT_PER_M = 3.28084

    fun distance(meters: Double): String {
        val miles = meters / M_PER_MILE
        // Below 0.1 mi, feet round to the nearest 50, so 30 m (98.4 ft) shows as "100 ft".
        return when {
            miles >= 10 -> "${miles.roundToInt()} mi"
            miles >= 0.1 -> String.format(Locale.US, "%.1f mi", miles)
            else -> "${(meters * FT_PER_M / 50).roundToInt() * 50} ft"
        }
    }

    /** Spoken form: whole miles for distance, "a quarter mile" for close. */
    fun spokenDistance(meters: Double): String {
        val miles = meters / M_PER_MILE
        // Thresholds are checked from largest down, so the first match wins. Under 0.15 mi, feet
        // round to hundreds with a floor of 100, so 10 m is spoken as "100 feet".
        return when {
            miles >= 1.5 -> "${miles.roundToInt()} miles"
            miles >= 0.75 -> "1 mile"
            miles >= 0.4 -> "half a mile"
            miles >= 0.15 -> "a quarter mile"
            else -> "${(meters * FT_PER_M / 100).roundToInt().coerceAtLeast(1) * 100} feet"
        }
    }

    fun duration(seconds: Double): String {
        val mins = (seconds / 60).roundToInt()
        // 90 s rounds to 2 min, and 3,900 s is 65 min, giving "1 hr 5 min".
        return if (mins < 60) "$mins min" else "${mins / 60} hr ${mins % 60} min"
    }

    fun arrivalClock(secondsFromNow: Double): String {
        val at = Date(System.currentTimeMillis() + (secondsFromNow * 1000).toLong())
        return SimpleDateFormat("h:mm a", Locale.US).format(at)
    }

    fun mph(metersPerSecond: Float): Int = (metersPerSecond * 2.23694f).roundToInt()

    /** "2:35 PM" for today, "Mon 2:35 PM" otherwise. */
    fun clock(epochMs: Long): String {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        // Compares calendar dates as yyyyMMdd strings in the default time zone, not a 24-hour
        // window.
        val sameDay = day.format(Date(epochMs)) == day.format(Date())
        return SimpleDateFormat(if (sameDay) "h:mm a" else "EEE h:mm a", Locale.US).format(Date(epochMs))
    }

    /** Hours-and-minutes from seconds, e.g. "8:30". */
    fun hhmm(seconds: Double): String {
        // toInt truncates instead of rounding and negatives clamp to 0:00, so 30,659 s gives 510
        // min, "8:30".
        val m = (seconds / 60).toInt().coerceAtLeast(0)
        return String.format(Locale.US, "%d:%02d", m / 60, m % 60)
    }

    /** Friendly relative time, e.g. "3 min ago". */
    fun ago(epochMs: Long): String {
        val mins = ((System.currentTimeMillis() - epochMs) / 60000).toInt()
        return when {
            mins < 1 -> "just now"
            mins < 60 -> "$mins min ago"
            else -> "${mins / 60} hr ago"
        }
    }

    /** Friendlier relative time for older data, e.g. "yesterday", "4 days ago". */
    fun agoLong(epochMs: Long): String {
        val hours = ((System.currentTimeMillis() - epochMs) / 3_600_000).toInt()
        return when {
            hours < 24 -> ago(epochMs)
            hours < 48 -> "yesterday"
            // From two days up to 60 days it counts whole days, and anything older shows the date.
            hours < 24 * 60 -> "${hours / 24} days ago"
            else -> SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(epochMs))
        }
    }

    /** Whole-mile form for low-stakes displays. */
    fun miles(meters: Double): String = String.format(Locale.US, "%.0f mi", meters / M_PER_MILE)
}
