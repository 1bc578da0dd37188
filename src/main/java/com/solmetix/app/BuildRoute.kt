package com.solmetix.app

import android.location.Location

/** One truck route from the current location to [dest], passing the current trip's stop locations. */
suspend fun MainActivity.buildRoute(loc: Location, dest: TripStop, profile: TruckProfile, heading: Float?): TruckRoute =
    Router.route(LatLng(loc.latitude, loc.longitude), dest.location, profile, heading, tripStops.map { it.location })
