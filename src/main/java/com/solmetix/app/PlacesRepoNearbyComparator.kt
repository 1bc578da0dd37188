/*
 * Orders places by distance from a fixed center, nearest first.
 */
package com.solmetix.app

class NearbyComparator(private val center: LatLng) : Comparator<Poi> {
    override fun compare(a: Poi, b: Poi): Int =
        compareValues(Geo.meters(center, a.location), Geo.meters(center, b.location))
}
