package com.solmetix.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The live navigation session: the route, its destination and stops, and the
 * current [NavState] published through [state].
 */
object NavSession {

    var route: TruckRoute? = null

    val state: StateFlow<NavState?>
        get() = mutableState

    /** Where the live route is heading. */
    var destination: TripStop? = null
    var stops: List<TripStop> = emptyList()
    /**
     * Writable only inside the module; everything else reads through state.
     */
    internal val mutableState = MutableStateFlow<NavState?>(null)
}
