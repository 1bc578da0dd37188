package com.solmetix.app

/** A point on the map in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

/** This fix's position as a [LatLng]. */
val android.location.Location.latLng: LatLng get() = LatLng(latitude, longitude)
