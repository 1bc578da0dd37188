package com.solmetix.app

/** Orders trip stops by their distance along the route. */
class TripStopAlongComparator(private val route: TruckRoute) : Comparator<TripStop> {
    /**
     * Each comparison projects both stops, so sorting repeats projections per pair.
     */
    override fun compare(a: TripStop, b: TripStop) = compareValues(
        RouteGeometry.project(route.geometry, a.location).alongM,
        RouteGeometry.project(route.geometry, b.location).alongM,
    )
}
