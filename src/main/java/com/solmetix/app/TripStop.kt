package com.solmetix.app

/** A stop on a trip. */
data class TripStop(val name: String, val location: LatLng)
