package com.solmetix.app

/** POI categories. */
enum class Category(val label: String, val glyph: String, val color: Int) {
    /**
     * Colors are ARGB, and toInt() wraps the 0xFF alpha into a negative Int, which is expected.
     */
    TRUCK_STOP("Truck Stops", "⛽", 0xFFEF6C00.toInt()),
    DIESEL("Diesel", "D", 0xFFF9A825.toInt()),
    WEIGH_STATION("Weigh Stations", "⚖", 0xFFC62828.toInt()),
    REST_AREA("Rest Areas", "R", 0xFF2E7D32.toInt()),
    PARKING("Truck Parking", "P", 0xFF1565C0.toInt()),
    CAT_SCALE("CAT Scales", "C", 0xFF6A1B9A.toInt()),
    REPAIR("Truck Repair", "🔧", 0xFF455A64.toInt()),
    WASH("Truck Wash", "W", 0xFF00838F.toInt()),
    // Not offered as a chip (see [chips]).
    PLACE("Place", "•", 0xFFD32F2F.toInt());

    /** Whether a driver can sensibly "park" at a place of this category. */
    val canPark: Boolean get() = this == TRUCK_STOP || this == REST_AREA || this == PARKING
    /** Whether a place of this category sells fuel. */
    val fuel: Boolean get() = this == TRUCK_STOP || this == DIESEL

    companion object {
        /** The categories offered as filter chips (all but [PLACE]). */
        val chips: List<Category> = entries.filterNot { it == PLACE }
    }
}
