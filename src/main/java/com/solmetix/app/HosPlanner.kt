package com.solmetix.app

/**
 * Simulate driving the route in time order, inserting required breaks/resets
 * where any clock limit would otherwise be breached.
 */
object HosPlanner {

    fun plan(route: TruckRoute, clock: HosClock, nowMs: Long = System.currentTimeMillis()): HosPlan {
        val total = route.durationSec
        var t = 0.0          // driving seconds into the route
        var driveLeft = clock.driveLeftSec
        var shiftLeft = clock.shiftLeftSec
        var breakDue = clock.breakDueSec
        val events = mutableListOf<HosEvent>()
        var wallOffset = 0.0 // accumulated non-driving (stop) seconds, for ETA

        // The 40-event cap bounds the loop even if the clocks never let it reach the end.
        while (events.size < 40) {
            // Drive until whichever clock runs out first. A clock already at or below zero gives a
            // zero step, so a stop is placed right at t.
            val untilDrivingEnd = minOf(driveLeft, shiftLeft, breakDue).coerceAtLeast(0.0)
            val target = t + untilDrivingEnd
            // Uses >=, so a limit that expires exactly at arrival adds no stop.
            if (target >= total) break            // arrive before next limit
            t += untilDrivingEnd
            driveLeft -= untilDrivingEnd
            shiftLeft -= untilDrivingEnd
            breakDue -= untilDrivingEnd

            // Which limit binds determines the mandatory stop.
            val needReset = driveLeft <= 0 || shiftLeft <= 0
            val type = if (needReset) HosEvent.Type.RESET else HosEvent.Type.BREAK
            val idx = indexAtTime(route, t)
            // The ETA adds the time of earlier stops to the driving time.
            events += HosEvent(type, t, idx, nowMs + ((t + wallOffset) * 1000).toLong())

            if (needReset) {
                wallOffset += HosClock.RESET_LEN
                driveLeft = HosClock.DRIVE_MAX
                shiftLeft = HosClock.SHIFT_MAX
                breakDue = HosClock.BREAK_AFTER
            } else {
                wallOffset += HosClock.BREAK_LEN
                breakDue = HosClock.BREAK_AFTER
                shiftLeft -= HosClock.BREAK_LEN // break time still counts against the on-duty window
            }
        }

        // Example: fresh clocks on a 20 h drive give a break at 8 h, a reset at 11 h and a break
        // at 19 h. Arrival is 20 h of driving plus 11 h of stops, and days = 2.
        val arrival = nowMs + ((total + wallOffset) * 1000).toLong()
        val days = 1 + events.count { it.type == HosEvent.Type.RESET }
        return HosPlan(events, arrival, days)
    }

    /**
     * Binary search for the first index whose time is >= sec; timeAtSec must be ascending. Past
     * the end it gives the last index, and an empty array gives 0.
     */
    fun indexAtTime(route: TruckRoute, sec: Double): Int {
        val arr = route.timeAtSec
        var lo = 0; var hi = arr.size - 1
        while (lo < hi) { val mid = (lo + hi) / 2; if (arr[mid] < sec) lo = mid + 1 else hi = mid }
        return lo
    }

    /** Parkable POIs reached within windowSec of driving before a scheduled stop, farthest along first. */
    fun suggestions(route: TruckRoute, event: HosEvent, pois: List<Poi>,
                    windowSec: Double = 3600.0 * 1.5): List<Poi> {
        // Keeps POIs passed between windowSec before the stop and the stop itself; POIs with no
        // routeIndex are dropped.
        return pois.filter { p ->
            p.routeIndex?.let { i ->
                val t = route.timeAtSec[i.coerceIn(0, route.timeAtSec.size - 1)]
                p.category.canPark && t <= event.driveSec && t >= event.driveSec - windowSec
            } ?: false
        }.sortedByDescending { it.alongM }
    }
}
