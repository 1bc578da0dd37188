/*
 * Fetches places within radiusM of center and merges them by id into the live map under its lock,
 * then rebuilds liveIndex; returns only the fetched places.
 */
package com.solmetix.app

import java.util.Locale

fun PlacesRepo.refreshArea(radiusM: Double, center: LatLng): List<Poi> {
    val query = "around:%d,%.5f,%.5f".format(Locale.US, radiusM.toInt(), center.latitude, center.longitude)
    val found = PlacesRepo.parse(Overpass.query(PlacesRepo.query(query), 60L))
    synchronized(live) {
        liveAreas += center
        found.forEach { live[it.id] = it }
        liveIndex = PlacesRepo.PlaceIndex(live.values.toList())
    }
    return found
}
