package com.solmetix.app

import kotlinx.coroutines.CancellationException
import org.maplibre.android.camera.CameraUpdateFactory

/**
 * A step of [MainActivity.runSearch] as a coroutine class. It resolves the chosen
 * place, falling back to the unresolved one on any failure but cancellation, shows its detail page
 * and moves the camera to it.
 */

class RunSearchPlaceResolver(
    private val poi: Poi,
    private val activity: MainActivity,
    private val text: String,
) {
    suspend fun run() {
        // Any failure in resolve but cancellation falls back to the unresolved poi, so the detail
        // page is shown unless the caller is gone.
        val place = runCatching { activity.places.resolve(poi) }.getOrElse { if (it is CancellationException) throw it else poi }
        activity.showPlace(place) { activity.showSearchPage(text) }
        // The camera centres on the original poi's location at zoom 14; nothing moves while map is
        // null.
        activity.map?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                org.maplibre.android.geometry.LatLng(poi.location.latitude, poi.location.longitude), 14.0
            )
        )
    }
}
