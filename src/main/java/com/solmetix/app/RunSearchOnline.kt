package com.solmetix.app

/**
 * A step of [MainActivity.runSearch] as a coroutine class. It runs the online
 * search for the text near the given point and returns the candidate places.
 */

class RunSearchOnline(
    private val text: String,
    private val near: LatLng?,
) {
    /**
     * Failures are not caught here and reach the caller.
     */
    suspend fun run(): List<Poi> = Search.search(text, near)
}
