package com.solmetix.app

/** A saved stop. placeId is the POI id (place id / osm / pin). */
data class SavedPlace(
    val name: String,
    val address: String,
    val location: LatLng,
    val placeId: String,
    val category: Category
) {
    /**
     * The POI carries the saved name, not the name from search.
     */
    fun toPoi() = Poi(placeId, name, address, location, category)
}
