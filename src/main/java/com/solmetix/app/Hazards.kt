package com.solmetix.app

// The hazard catalog: what a driver can report, with a glyph and label.
object Hazards {
    /**
     * Each value must be "glyph label" split at the first space. linkedMapOf keeps this listing
     * order.
     */
    val TYPES = linkedMapOf(
        "police" to "🚓 Police",
        "crash" to "💥 Crash",
        "construction" to "🚧 Construction",
        "closed" to "⛔ Road closed",
        "low_clearance" to "⚠ Low clearance",
        "debris" to "🪨 Debris on road",
        "ice" to "❄ Ice / snow",
        "stopped" to "🛑 Traffic stopped",
    )
    fun glyph(type: String) = TYPES[type]?.substringBefore(" ") ?: "⚠"
    /**
     * An unknown type returns its own code as the label.
     */
    fun label(type: String) = TYPES[type]?.substringAfter(" ") ?: type
}
