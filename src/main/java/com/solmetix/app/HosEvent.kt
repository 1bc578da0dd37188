package com.solmetix.app

/**
 * Hours-of-service planning. Truck drivers must take a 30-min break within
 * the first 8 hours of driving and a 10-hr off-duty reset to exhaust their
 * 11-hr driving pool / 14-hr on-duty window. This plans them.
 */
data class HosEvent(
    val type: Type,
    val driveSec: Double,      // along-route seconds of driving at which it's due
    val routeIndex: Int,
    val etaEpochMs: Long,
) {
    /**
     * Label is display text for the stop; the planner branches on the enum value, not on the
     * label.
     */
    enum class Type(val label: String) {
        BREAK("30-min break"),
        RESET("10-hr reset"),
    }
}
