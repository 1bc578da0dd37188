package com.solmetix.app

/**
 * Orders places by quick distance from near, closest first.
 */
class SearchByNameComparator(
    private val near: LatLng?,
    private val repo: PlacesRepo
) : Comparator<Poi> {
    // Without a reference point every place counts as distance 0
    override fun compare(a: Poi, b: Poi): Int =
        compareValues(
            near?.let { repo.quickMeters(it, a.location) } ?: 0.0,
            near?.let { repo.quickMeters(it, b.location) } ?: 0.0
        )
}
