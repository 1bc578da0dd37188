/*
 * Holds one place as an immutable record with optional brand, contact, truck-spot and
 * route-position fields. The derived usualAmenities property builds a text from the lowercased
 * brand and name together. It checks that text against fixed groups of chain keywords and returns
 * a bullet-separated amenity line, or null when no group matches.
 */
package com.solmetix.app

data class Poi(
    val id: String,
    val name: String,
    val address: String,
    val location: LatLng,
    val category: Category,
    val brand: String? = null,
    val amenities: List<String> = emptyList(),
    val hours: String? = null,
    val phone: String? = null,
    val website: String? = null,
    val truckSpots: Int? = null,
    val alongM: Double? = null,
    val offRouteM: Double? = null,
    val routeIndex: Int? = null,
    /** True for a place a driver added. */
    val addedByDriver: Boolean = false,
) {
    /** What this stop usually carries, from known brand chains, or null for an unknown brand. */
    val usualAmenities: String? get() {
        // A null brand becomes an empty string, so only the name is matched. Lowercasing lets
        // mixed-case names match the lowercase keywords.
        val n = ((brand ?: "") + " " + name).lowercase()
        // Branches are tried in order, and the first match wins. A name that holds keywords from
        // two groups gets the earlier group's line.
        return when {
            listOf("pilot", "flying j").any { n.contains(it) } ->
                "Showers \u2022 Truck parking \u2022 CAT scale \u2022 Restaurant \u2022 DEF"
            n.contains("love's") || n.contains("loves travel") ->
                "Showers \u2022 Truck parking \u2022 CAT scale \u2022 Tire care \u2022 DEF"
            // The brand == "TA" check is case-sensitive against the raw brand. The startsWith
            // check needs a trailing space after trimming, so a bare two-letter name does not
            // match.
            listOf("travelcenters", "ta express", "petro").any { n.contains(it) } ||
                n.trim().startsWith("ta ") || brand == "TA" ->
                "Showers \u2022 Truck parking \u2022 Truck service \u2022 Restaurant \u2022 DEF"
            listOf("sapp bros", "road ranger", "bosselman", "iowa 80", "ambest", "roady's", "buc-ee")
                .any { n.contains(it) } -> "Truck diesel lanes \u2022 Truck parking"
            else -> null
        }
    }
}
