package com.solmetix.app

import android.location.Location

/**
 * Current navigation state: the route, its destination name, the last fix, the
 * latest engine update and the extras drawn alongside it.
 */
data class NavState(
    val route: TruckRoute,
    val destinationName: String,
    val location: Location? = null,
    val update: NavEngine.Update? = null,
    val lanes: List<Lane>? = null,
    val rerouting: Boolean = false,
    val hos: HosClock? = null,
    val alert: AheadAlert? = null
)
