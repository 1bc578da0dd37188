package com.solmetix.app

/** Orders trip stops by their distance along the route. */
class TripStopAlongComparator(private val route: TruckRoute) : Comparator<TripStop> {
    /**
     * Each comparison projects both stops, so sorting repeats projections per pair.
     */
    override fun compare(a: TripStop, b: TripStop) = compareValues(
        route.geometry.project(a.location).alongM,
        route.geometry.project(b.location).alongM,
    )
}
