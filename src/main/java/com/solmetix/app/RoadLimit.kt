/*
 * Models one road restriction (a weight limit, a hazmat rule and a truck rule) and tests it
 * against a TruckProfile. blocks ORs the three checks, the sign getters place each marker along
 * the line, and describe words the same checks as text.
 */
package com.solmetix.app

import java.util.Locale

data class RoadLimit(
    val sign: LatLng,
    val weightLbs: Int?,
    val label: String?,
    val seasonal: String?,
    val hazmat: Int,
    val name: String,
    val line: List<LatLng>,
    val showSign: Boolean,
    val trucks: Int = 0,
) {
    fun weightBlocks(t: TruckProfile) = weightLbs != null && t.weightLbs > weightLbs
    /**
     * Any nonzero hazmat code blocks a truck whose hazmat list is non-empty.
     */
    fun hazmatBlocks(t: TruckProfile) = hazmat != 0 && t.hazmat.isNotEmpty()
    /**
     * Only code 1 blocks; code 2 (local delivery) never does.
     */
    fun trucksBlock() = trucks == 1
    fun blocks(t: TruckProfile) = weightBlocks(t) || hazmatBlocks(t) || trucksBlock()

    // The hazmat sign moves to 1/4 of the line when a weight limit exists; the trucks sign
    // moves to 3/4 when a weight or hazmat rule exists. Otherwise both use the main sign.
    val hazmatSign: LatLng get() =
        if (weightLbs != null && line.size >= 2) line[(line.size - 1) / 4] else sign
    /**
     * With 9 line points, this picks index 8*3/4 = 6, and hazmatSign picks 8/4 = 2.
     */
    val trucksSign: LatLng get() =
        if (weightLbs == null && hazmat == 0 || line.size < 2) sign else line[(line.size - 1) * 3 / 4]

    fun describe(t: TruckProfile): String {
        val road = name.ifBlank { "This road" }
        val parts = mutableListOf<String>()
        if (weightLbs != null) {
            // Locale.US keeps comma grouping fixed, so 80000 prints as 80,000.
            val lbs = "%,d".format(Locale.US, weightLbs)
            val seas = if (seasonal != null) "seasonal " else ""
            // A plain "Seasonal" adds no note; other text follows a comma.
            val note = seasonal?.let { if (it == "Seasonal") "" else ", $it" } ?: ""
            parts += "$road has a ${seas}weight limit of $label ($lbs lbs)$note."
            parts += if (weightBlocks(t)) {
                val tl = "%,d".format(Locale.US, t.weightLbs)
                "Your truck ($tl lbs) is over it."
            } else "Your truck is under it."
        }
        when (hazmat) {
            1 -> parts += "No hazardous materials allowed." +
                    if (t.hazmat.isNotEmpty()) " You're set up as hazmat." else ""
            2 -> parts += "Hazardous materials for local delivery only."
        }
        when (trucks) {
            1 -> parts += "$road is closed to trucks."
            2 -> parts += "Trucks for local delivery only."
        }
        // With no rule set, the result is empty.
        return parts.joinToString(" ")
    }
}
