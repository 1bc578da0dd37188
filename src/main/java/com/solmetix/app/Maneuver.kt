/*
 * Describes one route step and derives display text; arrow checks action before direction.
 */
package com.solmetix.app

data class Maneuver(val pointIndex: Int, val action: String, val direction: String, val instruction: String,
                    val exitNumber: String? = null, val signText: String? = null, val verbal: String? = null) {
    /**
     * Keeps text before " Go for", so "Turn left. Go for 200 m" gives "Turn left."; without it,
     * the whole instruction.
     */
    val shortInstruction get() = instruction.substringBefore(" Go for").trim()
    val spoken get() = verbal?.ifBlank { shortInstruction } ?: shortInstruction
    val arrow get() = when {
        action == "arrive" || action == "stop" -> "⚑"
        action == "roundaboutExit" || action == "roundaboutEnter" -> "↻"
        action == "uTurn" -> "↶"
        // Keep, exit and ramp use diagonal arrows; other turns use hooked ones.
        direction == "left" -> if (action == "keep" || action == "exit" || action == "ramp") "↖" else "↰"
        direction == "right" -> if (action == "keep" || action == "exit" || action == "ramp") "↗" else "↱"
        else -> "↑"
    }
}
